/*
 * Shows a dialog whose five image views animate a loading indicator. onCreateView inflates the
 * layout, looks up the views in initView and only then starts the animation in initData, so the
 * views exist before the first run. A Runnable posted on a Handler redraws the views every 200 ms.
 * Each run gives one view the loading1 drawable and the other four loading2, picked by counter
 * modulo 5, then advances counter and posts itself again. The loop ends only when onDestroyView
 * removes the pending post.
 */
package com.garletra.fido2.client.ui;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.DialogFragment;

import com.garletra.fido2.client.fido2_client.R;

public class LoadingFragment extends DialogFragment {

    private static final String TAG = "LoadingFragment";

    private View root;

    private ImageView iv1;
    private ImageView iv2;
    private ImageView iv3;
    private ImageView iv4;
    private ImageView iv5;

    private Handler mHandler = null;
    private UpdateRunnable runnable = null;
    /**
     * Step counter, read and advanced only by UpdateRunnable; starting at 1 makes the first frame
     * mark the second view (1 % 5 == 1).
     */
    private int counter = 1;

    private void initView() {
        iv1 = root.findViewById(R.id.loading1);
        iv2 = root.findViewById(R.id.loading2);
        iv3 = root.findViewById(R.id.loading3);
        iv4 = root.findViewById(R.id.loading4);
        iv5 = root.findViewById(R.id.loading5);
    }

    /**
     * The Handler is created with no Looper argument, so it binds to the thread calling
     * onCreateView and runs the runnable on that same thread, where the views are touched.
     */
    private void initData() {
        // 初始化mHandler
        mHandler = new Handler();
        // 初始化 Runnable
        runnable = new UpdateRunnable();
        update();
    }

    /**
     * Schedules a single run; the runnable calls this again at its end, which forms the repeating
     * 200 ms chain.
     */
    private void update() {
        // 发送消息, runnable在200毫秒之后过执行
        mHandler.postDelayed(runnable, 200);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.loading_fragment, container, false);

        initView();
        initData();

        return root;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Removing the pending post breaks the self-rescheduling chain; without it the runnable
        // would keep firing and setting images after the view is gone.
        if (mHandler != null && runnable != null) {
            mHandler.removeCallbacks(runnable);
        }
    }

    /**
     * 轮流点亮加载图标的 Runnable
     *
     */
    private class UpdateRunnable implements Runnable {
        public void run() {


            // 下面是更新的方法
            switch (counter % 5) {
                case 1:
                    iv1.setImageResource(R.drawable.loading2);
                    iv2.setImageResource(R.drawable.loading1);
                    iv3.setImageResource(R.drawable.loading2);
                    iv4.setImageResource(R.drawable.loading2);
                    iv5.setImageResource(R.drawable.loading2);
                    break;
                case 2:
                    iv1.setImageResource(R.drawable.loading2);
                    iv2.setImageResource(R.drawable.loading2);
                    iv3.setImageResource(R.drawable.loading1);
                    iv4.setImageResource(R.drawable.loading2);
                    iv5.setImageResource(R.drawable.loading2);
                    break;
                case 3:
                    iv1.setImageResource(R.drawable.loading2);
                    iv2.setImageResource(R.drawable.loading2);
                    iv3.setImageResource(R.drawable.loading2);
                    iv4.setImageResource(R.drawable.loading1);
                    iv5.setImageResource(R.drawable.loading2);
                    break;
                case 4:
                    iv1.setImageResource(R.drawable.loading2);
                    iv2.setImageResource(R.drawable.loading2);
                    iv3.setImageResource(R.drawable.loading2);
                    iv4.setImageResource(R.drawable.loading2);
                    iv5.setImageResource(R.drawable.loading1);
                    break;
                case 0:
                    iv1.setImageResource(R.drawable.loading1);
                    iv2.setImageResource(R.drawable.loading2);
                    iv3.setImageResource(R.drawable.loading2);
                    iv4.setImageResource(R.drawable.loading2);
                    iv5.setImageResource(R.drawable.loading2);
                    break;
                default:
                    break;

            }
            counter++;
            update();
        }
    }
}
