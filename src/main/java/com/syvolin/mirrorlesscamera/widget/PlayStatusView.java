/*
 * Shows the player's state as an overlay with an icon, an optional caption and a loading spinner.
 * setPlayStatus takes an integer status and sets which of the three children are visible and which
 * drawable or text they show. Each call first makes the whole view visible, and only status 1
 * hides it again. Status values not handled in the switch leave the children as they were, but the
 * view is still made visible.
 */
package com.syvolin.mirrorlesscamera.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syvolin.mirrorlesscamera.R;

public class PlayStatusView extends RelativeLayout {

    private ImageView statusImage;
    private TextView statusText;
    private ProgressBar loadingBar;

    public PlayStatusView(Context context) {
        super(context);
        inflateLayout(context);
        bindViews();
    }

    public PlayStatusView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflateLayout(context);
        bindViews();
    }

    public PlayStatusView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        inflateLayout(context);
        bindViews();
    }

    private void inflateLayout(Context context) {
        inflate(context, R.layout.play_status_view, this);
    }

    private void bindViews() {
        statusImage = (ImageView) findViewById(R.id.status_iv);
        statusText = (TextView) findViewById(R.id.status_tv);
        loadingBar = (ProgressBar) findViewById(R.id.loading_pb);
    }

    /**
     * 根据播放状态切换图标、文字和加载进度
     */
    public void setPlayStatus(int status) {
        // Showing the view first means every status except 1 ends up visible, even one the switch
        // does not handle.
        setVisibility(VISIBLE);

        switch (status) {
            // Status 0 shows only the spinner.
            case 0: {
                statusImage.setVisibility(GONE);
                statusText.setVisibility(GONE);
                loadingBar.setVisibility(VISIBLE);
            }
            break;

            case 1: {
                // Status 1 hides the whole overlay; the children are still updated, leaving the
                // pause drawable set on the hidden icon.
                setVisibility(GONE);
                statusImage.setImageResource(R.drawable.discover_video_pause_nor);
                statusText.setVisibility(GONE);
                loadingBar.setVisibility(GONE);
                statusImage.setVisibility(VISIBLE);
            }
            break;

            case 2: {
                // Status 2 shows the play icon with no caption.
                statusImage.setImageResource(R.drawable.discover_list_video_play_nor);
                statusText.setVisibility(GONE);
                loadingBar.setVisibility(GONE);
                statusImage.setVisibility(VISIBLE);
            }
            break;

            case 3: {
                // Status 3 shows the error icon with the replay caption.
                statusImage.setImageResource(R.drawable.discover_video_error_nor);
                statusText.setVisibility(VISIBLE);
                statusText.setText(R.string.replay);
                loadingBar.setVisibility(GONE);
                statusImage.setVisibility(VISIBLE);
            }
            break;

            case 4: {
                // Status 4 shows the same error icon as 3, with the retry caption instead.
                statusImage.setImageResource(R.drawable.discover_video_error_nor);
                statusImage.setVisibility(VISIBLE);
                statusText.setText(R.string.click_2_retry);
                statusText.setVisibility(VISIBLE);
                loadingBar.setVisibility(GONE);
            }
            break;

            case -1: {
                // Status -1 gives the same result as status 2: the play icon, no caption and no
                // spinner.
                statusImage.setImageResource(R.drawable.discover_list_video_play_nor);
                statusImage.setVisibility(VISIBLE);
                statusText.setVisibility(GONE);
                loadingBar.setVisibility(GONE);
            }
            break;
        }
    }
}
