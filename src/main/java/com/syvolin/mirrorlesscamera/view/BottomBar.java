/*
 * A bottom bar that inflates three image buttons (square, camera, albums) into itself and passes
 * each tap to one registered BottomBarClickListener. The square button starts selected. Taps on
 * square or albums make that button the only selected one of the pair, while a camera tap leaves
 * the selection as it is. Until setBottomBarClickListener is given a non-null listener, taps
 * neither change the selection nor call back.
 */
package com.syvolin.mirrorlesscamera.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.syvolin.mirrorlesscamera.R;

public class BottomBar extends LinearLayout {

    private ImageView IV_Square;
    private ImageView IV_Camera;
    private ImageView IV_Albums;

    private BottomBarClickListener bottomBarClickListener;

    public BottomBar(Context context) {
        super(context);
        initUI(context);
    }

    public BottomBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initUI(context);
    }

    public BottomBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initUI(context);
    }

    /**
     * Every constructor ends here; inflating with this bar as root adds the layout's views as
     * children, so the findViewById lookups in initButton can find them.
     */
    private void initUI(Context context) {
        inflate(context, R.layout.bottombar, BottomBar.this);
        initButton();
    }

    private void initButton() {
        IV_Square = (ImageView) findViewById(R.id.iv_square);
        IV_Camera = (ImageView) findViewById(R.id.iv_camera);
        IV_Albums = (ImageView) findViewById(R.id.iv_albums);
        // Square is the default tab, so one of the pair is always selected before the first tap.
        IV_Square.setSelected(true);
        initClickListener();
    }

    private void initClickListener(){
        IV_Square.setOnClickListener(mClickListener);
        IV_Camera.setOnClickListener(mClickListener);
        IV_Albums.setOnClickListener(mClickListener);
    }

    //点击监听器，添加this到每一个Button哦
    View.OnClickListener mClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The selection change sits inside this check too, so with no listener a tap leaves
            // every button's selected state unchanged.
            if (null != bottomBarClickListener){
                mutexLogic(v);
                switch (v.getId()){
                    case R.id.iv_square:
                        bottomBarClickListener.onClickSquare();
                        break;
                    case R.id.iv_camera:
                        bottomBarClickListener.onClickCamera();
                        break;
                    case R.id.iv_albums:
                        bottomBarClickListener.onClickAlbums();
                        break;
                    default:
                        break;
                }
            }
        }
    };

    //互斥逻辑
    private void mutexLogic(View view){
        // Camera is left out of the mutual exclusion, so it never takes the selection; e.g. with
        // square selected, tapping albums clears square and selects albums, then tapping camera
        // keeps albums selected.
        if (view.getId() != R.id.iv_camera){
            IV_Square.setSelected(false);
            IV_Albums.setSelected(false);
            view.setSelected(true);
        }
    }

    public void setBottomBarClickListener(BottomBarClickListener bottomBarClickListener) {
        this.bottomBarClickListener = bottomBarClickListener;
    }

    public interface BottomBarClickListener{
        void onClickSquare();
        void onClickCamera();
        void onClickAlbums();
    }
}
