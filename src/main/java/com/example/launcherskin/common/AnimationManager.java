/*
 * Builds and hands out a small pool of looping animations that jiggle view groups, with one style
 * for the whole process chosen by the static animationType: rotation shakes, scale pulses or, for
 * any other value, looping translations along a small closed path. getInstance creates the single
 * instance and builds only the pool for that style, so animationType must be set before the first
 * call, and only the start and stop methods for that style should be used afterwards. Each start
 * method picks a pooled animation at random, rewinds it and records the group on it, so several
 * groups can share one animation object. Each stop method clears the animation from every recorded
 * group, cancels it and empties its group list.
 */
package com.example.launcherskin.common;

import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;

import java.util.ArrayList;
import java.util.Random;

public class AnimationManager {

    /**
     * Set once by getInstance, which does no locking.
     */
    private static AnimationManager instance = null;

    /**
     * Number of entries that stopAll walks in the active pool; the shake loop builds exactly this
     * many, and the zoom and translate pools are built by hand with four entries each, which
     * matches it.
     */
    private int animationCount = 4;

    /**
     * Only the list for the active animationType is created; the other two stay null.
     */
    private ArrayList<ClearableRotateAnimation> shakeAnimations;
    private ArrayList<GroupScaleAnimation> zoomAnimations;
    private ArrayList<AnimationHolder> translateSets;

    /**
     * Picks which pooled animation a start call hands out; created in initAnimations.
     */
    private Random random;
    /**
     * Separate generator for the shake angles, created together with the instance.
     */
    private Random offsetRandom = new Random();

    /**
     * "value_shake" selects shakes, "value_zoom" selects zooms and any other value selects
     * translations; it is read by initAnimations and stopAll, so it must be non-null when they run
     * and should keep the value the pool was built for.
     */
    public static String animationType;

    private AnimationManager() {
    }

    public static AnimationManager getInstance() {
        if (instance == null) {
            instance = new AnimationManager();
            // The nested getInstance call just returns the instance assigned above, so
            // initAnimations runs once, on first access.
            getInstance().initAnimations();
        }
        return instance;
    }

    /**
     * Returns the chosen animation so the caller can start it on the group and later pass it to
     * stopShake; with four entries, two groups can receive the same object, and reset rewinds that
     * shared object.
     */
    public ClearableRotateAnimation startShake (ViewGroup group) {
        int rand = random.nextInt(shakeAnimations.size());
        ClearableRotateAnimation chosenAnimation = shakeAnimations.get(rand);
        chosenAnimation.reset();
        chosenAnimation.addGroup(group);
        return chosenAnimation;
    }

    /**
     * Clears the animation from every recorded group, cancels it and empties the list through
     * addGroup(null), leaving the object ready for a later startShake.
     */
    public void stopShake (ClearableRotateAnimation animation) {
        ArrayList<ViewGroup> groups = animation.getGroups();
        if (groups == null) {
            return;
        }
        int i;
        for (i = 0; i < groups.size(); i++) {
            groups.get(i).clearAnimation();;
        }
        animation.cancel();
        animation.addGroup(null);
    }

    /**
     * Besides cancelling, removes the restarting listener set in startTranslate so the set is not
     * replayed after it ends.
     */
    public void stopTranslate (AnimationHolder animation) {
        ArrayList<ViewGroup> groups = animation.getGroups();
        if (groups == null) {
            return;
        }
        int i;
        for (i = 0; i < groups.size(); i++) {
            groups.get(i).clearAnimation();;
        }
        animation.animation.cancel();
        animation.animation.setAnimationListener(null);
        animation.addGroup(null);
    }

    /**
     * Same order as stopShake: clear each group, cancel, then empty the group list.
     */
    public void stopZoom (GroupScaleAnimation animation) {
        ArrayList<ViewGroup> groups = animation.getGroups();
        if (groups == null) {
            return;
        }
        int i;
        for (i = 0; i < groups.size(); i++) {
            groups.get(i).clearAnimation();;
        }
        animation.cancel();
        animation.addGroup(null);
    }

    /**
     * The zoom entries have different random durations, so groups given different entries pulse
     * out of step.
     */
    public GroupScaleAnimation startZoom(ViewGroup group) {
        int rand = random.nextInt(zoomAnimations.size());
        GroupScaleAnimation chosenAnimation = zoomAnimations.get(rand);
        chosenAnimation.reset();
        chosenAnimation.addGroup(group);
        return chosenAnimation;
    }

    public void initAnimations() {

        random = new Random();

        if (animationType.equals("value_shake")) {
            shakeAnimations = new ArrayList<ClearableRotateAnimation>();

            int i;
            for(i = 0; i < animationCount; i++) {

                // Each shake swings across zero: base and second lie in [0,1), and modifier (±1)
                // pushes one end up and the other down; for example base 0.3, second 0.6 and
                // offset 0.7 give modifier -1 and a swing from -0.7 to 1.6 degrees.
                float base = offsetRandom.nextFloat();
                float second = offsetRandom.nextFloat();
                float offset = offsetRandom.nextFloat();
                float modifier = 1;
                if (offset > 0.5f) {
                    modifier = -1;
                }
                // RELATIVE_TO_SELF with value 0 puts the rotation pivot at the group's top-left
                // corner.
                ClearableRotateAnimation animation = new ClearableRotateAnimation(base + modifier, second - modifier, Animation.RELATIVE_TO_SELF,0f,Animation.RELATIVE_TO_SELF,0f);
                animation.setDuration(90);
                // With 90 ms per sweep, REVERSE mode and INFINITE repeats, it rocks back and forth
                // until cancelled.
                animation.setRepeatCount(Animation.INFINITE);
                animation.setRepeatMode(Animation.REVERSE);
                // No fill after, so once it ends the group shows no leftover rotation.
                animation.setFillAfter(false);
                shakeAnimations.add(animation);
            }
        } else if (animationType.equals("value_zoom")) {

            zoomAnimations = new ArrayList<GroupScaleAnimation>();

            // Scales from 110% down to 95% around the center (0.5 of self on both axes) and back;
            // the four entries differ only in duration, 200 to 299 ms for the first two and 250 to
            // 349 ms for the last two.
            GroupScaleAnimation animation = new GroupScaleAnimation(1.1f, 0.95f, 1.1f, 0.95f, Animation.RELATIVE_TO_SELF,0.5f,Animation.RELATIVE_TO_SELF,0.5f);
            Random nrand = new Random();
            animation.setDuration(nrand.nextInt(100) + 200);
            animation.setRepeatCount(Animation.INFINITE);
            animation.setRepeatMode(Animation.REVERSE);
            animation.setFillAfter(false);
            zoomAnimations.add(animation);
            animation = new GroupScaleAnimation(1.1f, 0.95f, 1.1f, 0.95f, Animation.RELATIVE_TO_SELF,0.5f,Animation.RELATIVE_TO_SELF,0.5f);
            animation.setDuration(nrand.nextInt(100) + 200);
            animation.setRepeatCount(Animation.INFINITE);
            animation.setRepeatMode(Animation.REVERSE);
            animation.setFillAfter(false);
            zoomAnimations.add(animation);
            animation = new GroupScaleAnimation(1.1f, 0.95f, 1.1f, 0.95f, Animation.RELATIVE_TO_SELF,0.5f,Animation.RELATIVE_TO_SELF,0.5f);
            animation.setDuration(nrand.nextInt(100) + 250);
            animation.setRepeatCount(Animation.INFINITE);
            animation.setRepeatMode(Animation.REVERSE);
            animation.setFillAfter(false);
            zoomAnimations.add(animation);
            animation = new GroupScaleAnimation(1.1f, 0.95f, 1.1f, 0.95f, Animation.RELATIVE_TO_SELF,0.5f,Animation.RELATIVE_TO_SELF,0.5f);
            animation.setDuration(nrand.nextInt(100) + 250);
            animation.setRepeatCount(Animation.INFINITE);
            animation.setRepeatMode(Animation.REVERSE);
            animation.setFillAfter(false);
            zoomAnimations.add(animation);
        } else {
            translateSets = new ArrayList<AnimationHolder>();

            // Each set is six 60 ms steps started at 0, 60, 120, 180, 240 and 300 ms, so one pass
            // lasts 360 ms; force is a displacement in pixels, so the group stays within 5 px of
            // its place.
            int d = 60;
            float force = 5;
            // The true argument makes the children share the set's interpolator.
            AnimationSet animation1 = new AnimationSet(true);

            // Set 1 traces a closed path from (5,0) left to (-5,0), up to y -5, across to x 0,
            // down to y 5, right to x 5, then back to (5,0), so a replay starts where the last
            // pass ended.
            TranslateAnimation anim10 = new TranslateAnimation(force, -force, 0, 0);
            anim10.setDuration(d);
            anim10.setFillAfter(false);
            animation1.addAnimation(anim10);

            TranslateAnimation anim11 = new TranslateAnimation(-force, -force, 0, -force);
            anim11.setDuration(d);
            anim11.setFillAfter(false);
            anim11.setStartOffset(60);
            animation1.addAnimation(anim11);

            TranslateAnimation anim12 = new TranslateAnimation(-force, 0, -force, -force);
            anim12.setDuration(d);
            anim12.setFillAfter(false);
            anim12.setStartOffset(120);
            animation1.addAnimation(anim12);

            TranslateAnimation anim13 = new TranslateAnimation(0, 0, -force, force);
            anim13.setDuration(d);
            anim13.setFillAfter(false);
            anim13.setStartOffset(180);
            animation1.addAnimation(anim13);

            TranslateAnimation anim14 = new TranslateAnimation(0, force, force, force);
            anim14.setDuration(d);
            anim14.setFillAfter(false);
            anim14.setStartOffset(240);
            animation1.addAnimation(anim14);

            TranslateAnimation anim15 = new TranslateAnimation(force, force, force, 0);
            anim15.setDuration(d);
            anim15.setFillAfter(false);
            anim15.setStartOffset(300);
            animation1.addAnimation(anim15);

            AnimationHolder holder1 = new AnimationHolder();
            holder1.setAnimation(animation1);
            translateSets.add(holder1);

            // Set 2 is set 1 mirrored left to right, with every x negated.
            AnimationSet animation2 = new AnimationSet(true);

            anim10 = new TranslateAnimation(-force, force, 0, 0);
            anim10.setDuration(d);
            anim10.setFillAfter(false);
            animation2.addAnimation(anim10);

            anim11 = new TranslateAnimation(force, force, 0, -force);
            anim11.setDuration(d);
            anim11.setFillAfter(false);
            anim11.setStartOffset(60);
            animation2.addAnimation(anim11);

            anim12 = new TranslateAnimation(force, 0, -force, -force);
            anim12.setDuration(d);
            anim12.setFillAfter(false);
            anim12.setStartOffset(120);
            animation2.addAnimation(anim12);

            anim13 = new TranslateAnimation(0, 0, -force, force);
            anim13.setDuration(d);
            anim13.setFillAfter(false);
            anim13.setStartOffset(180);
            animation2.addAnimation(anim13);

            anim14 = new TranslateAnimation(0, -force, force, force);
            anim14.setDuration(d);
            anim14.setFillAfter(false);
            anim14.setStartOffset(240);
            animation2.addAnimation(anim14);

            anim15 = new TranslateAnimation(-force, -force, force, 0);
            anim15.setDuration(d);
            anim15.setFillAfter(false);
            anim15.setStartOffset(300);
            animation2.addAnimation(anim15);

            AnimationHolder holder2 = new AnimationHolder();
            holder2.setAnimation(animation2);
            translateSets.add(holder2);

            // Set 3 is set 1 turned half a turn, with both x and y negated.
            AnimationSet animation3 = new AnimationSet(true);

            anim10 = new TranslateAnimation(-force, force, 0, 0);
            anim10.setDuration(d);
            anim10.setFillAfter(false);
            animation3.addAnimation(anim10);

            anim11 = new TranslateAnimation(force, force, 0, force);
            anim11.setDuration(d);
            anim11.setFillAfter(false);
            anim11.setStartOffset(60);
            animation3.addAnimation(anim11);

            anim12 = new TranslateAnimation(force, 0, force, force);
            anim12.setDuration(d);
            anim12.setFillAfter(false);
            anim12.setStartOffset(120);
            animation3.addAnimation(anim12);

            anim13 = new TranslateAnimation(0, 0, force, -force);
            anim13.setDuration(d);
            anim13.setFillAfter(false);
            anim13.setStartOffset(180);
            animation3.addAnimation(anim13);

            anim14 = new TranslateAnimation(0, -force, -force, -force);
            anim14.setDuration(d);
            anim14.setFillAfter(false);
            anim14.setStartOffset(240);
            animation3.addAnimation(anim14);

            anim15 = new TranslateAnimation(-force, -force, -force, 0);
            anim15.setDuration(d);
            anim15.setFillAfter(false);
            anim15.setStartOffset(300);
            animation3.addAnimation(anim15);

            AnimationHolder holder3 = new AnimationHolder();
            holder3.setAnimation(animation3);
            translateSets.add(holder3);

            // Set 4 is set 1 mirrored top to bottom, with every y negated.
            AnimationSet animation4 = new AnimationSet(true);

            anim10 = new TranslateAnimation(force, -force, 0, 0);
            anim10.setDuration(d);
            anim10.setFillAfter(false);
            animation4.addAnimation(anim10);

            anim11 = new TranslateAnimation(-force, -force, 0, force);
            anim11.setDuration(d);
            anim11.setFillAfter(false);
            anim11.setStartOffset(60);
            animation4.addAnimation(anim11);

            anim12 = new TranslateAnimation(-force, 0, force, force);
            anim12.setDuration(d);
            anim12.setFillAfter(false);
            anim12.setStartOffset(120);
            animation4.addAnimation(anim12);

            anim13 = new TranslateAnimation(0, 0, force, -force);
            anim13.setDuration(d);
            anim13.setFillAfter(false);
            anim13.setStartOffset(180);
            animation4.addAnimation(anim13);

            anim14 = new TranslateAnimation(0, force, -force, -force);
            anim14.setDuration(d);
            anim14.setFillAfter(false);
            anim14.setStartOffset(240);
            animation4.addAnimation(anim14);

            anim15 = new TranslateAnimation(force, force, -force, 0);
            anim15.setDuration(d);
            anim15.setFillAfter(false);
            anim15.setStartOffset(300);
            animation4.addAnimation(anim15);

            AnimationHolder holder4 = new AnimationHolder();
            holder4.setAnimation(animation4);
            translateSets.add(holder4);
        }
    }

    /**
     * Index of the set last returned by startTranslate; -1 means none yet, so the first pick is
     * unrestricted.
     */
    int lastIndex = -1;

    public AnimationHolder startTranslate (final ViewGroup group) {
        int rand = random.nextInt(translateSets.size());
        // Redraws until the pick differs from the previous one, so two consecutive calls never get
        // the same set; with four sets each draw succeeds with probability 3/4.
        while (rand == lastIndex) {
            rand = random.nextInt(translateSets.size());
        }
        lastIndex = rand;
        final AnimationHolder holder = translateSets.get(rand);
        holder.animation.reset();

        // The sets have no repeat count, so this listener replays the set from the start each time
        // it ends and keeps it looping until stopTranslate removes the listener.
        holder.animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                holder.animation.reset();
                holder.animation.startNow();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        holder.addGroup(group);
        return holder;
    }

    /**
     * Stops every entry of the active pool, including entries never started, which are just
     * cancelled with an empty group list.
     */
    public void stopAll () {
        int i;
        for (i = 0; i < animationCount; i++) {
            if (animationType.equals("value_shake")) {
                stopShake(shakeAnimations.get(i));
            } else if (animationType.equals("value_zoom")) {
                stopZoom(zoomAnimations.get(i));
            } else {
                // Exceptions from stopping a translation set are discarded and the loop moves on.
                try {
                    stopTranslate(translateSets.get(i));
                } catch (Exception e) {
                }
            }
        }
    }
}
