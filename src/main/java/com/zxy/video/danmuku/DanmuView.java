/*
 * Adds moving text over the VideoView in two ways. A danmu item is launched every 4 s and slides
 * right to left at a random height in the top half. A single marquee label is moved to a random
 * spot every 5 s. Both loops are Runnables that repost themselves on the VideoView. Each display
 * call therefore first removes any pending callback, so two copies of one loop never run together.
 * stop turns both loops off.
 */
package com.zxy.video.danmuku;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.zxy.video.views.VideoView;

import java.util.Random;

/**
 * Danmu (the content flying across the video, once every few seconds, at a random height) and
 * marquee (the content sitting at a random place, moved every few seconds), both over the video.
 */
public class DanmuView {
    private static final long DANMU_PERIOD = 4000;
    private static final long MARQUEE_PERIOD = 5000;
    private final VideoView videoView;
    private final Context mContext;
    private final Random random = new Random();
    private TextView marquee;
    private String danmuContent;

    /**
     * Each run launches one item and then reposts itself. An item animates for two periods (8000
     * ms), so up to two items travel at the same time.
     */
    private final Runnable danmuRun = new Runnable() {
        @Override
        public void run() {
            fly(danmuContent);
            videoView.postDelayed(this, DANMU_PERIOD);
        }
    };

    private final Runnable marqueeRun = new Runnable() {
        @Override
        public void run() {
            // Math.max(1, ...) keeps the nextInt bound positive when the label is wider than the
            // view or the view is not laid out yet (width 0). In that case the label is placed at
            // 0.
            marquee.setX(random.nextInt(Math.max(1, videoView.getWidth() - marquee.getWidth())));
            marquee.setY(random.nextInt(Math.max(1, videoView.getHeight() - marquee.getHeight())));
            videoView.postDelayed(this, MARQUEE_PERIOD);
        }
    };

    public DanmuView(VideoView videoView, Context context) {
        this.videoView = videoView;
        this.mContext = context;
    }

    public void displayDanmuOrNot(String content, boolean display) {
        videoView.removeCallbacks(danmuRun);
        danmuContent = content;
        if (display) {
            // The first launch happens at once on the calling thread. Later launches come from the
            // reposted callback.
            danmuRun.run();
        }
    }

    public void displayMarOrNot(String content, boolean display) {
        videoView.removeCallbacks(marqueeRun);
        // The old label is taken off before a new one is built, so at most one marquee is
        // attached.
        if (marquee != null) {
            videoView.removeView(marquee);
            marquee = null;
        }
        if (display) {
            marquee = text(content);
            videoView.addView(marquee);
            marqueeRun.run();
        }
    }

    public void stop() {
        displayDanmuOrNot(null, false);
        displayMarOrNot(null, false);
    }

    private void fly(String content) {
        TextView item = text(content);
        videoView.addView(item);
        // The height is drawn from the top half only. Math.max guards the bound when the view has
        // no height yet.
        item.setY(random.nextInt(Math.max(1, videoView.getHeight() / 2)));
        item.setX(videoView.getWidth());
        // The item starts at x = width and animates to translationX = -width. It crosses twice the
        // view width in 8000 ms and is then removed from the view.
        item.animate().translationX(-videoView.getWidth()).setDuration(DANMU_PERIOD * 2)
                .withEndAction(() -> videoView.removeView(item)).start();
    }

    private TextView text(String content) {
        TextView view = new TextView(mContext);
        view.setText(content);
        view.setTextColor(Color.WHITE);
        view.setShadowLayer(2, 1, 1, Color.BLACK);
        view.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.START));
        return view;
    }
}
