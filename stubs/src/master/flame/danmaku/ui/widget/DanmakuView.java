// Stand-in for DanmakuFlameMaster's DanmakuView: keeps the danmaku added to it and draws the due ones as text lines.
package master.flame.danmaku.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import master.flame.danmaku.controller.DrawHandler;
import master.flame.danmaku.controller.IDanmakuView;
import master.flame.danmaku.danmaku.model.BaseDanmaku;
import master.flame.danmaku.danmaku.model.IDanmakus;
import master.flame.danmaku.danmaku.model.android.DanmakuContext;
import master.flame.danmaku.danmaku.model.android.Danmakus;
import master.flame.danmaku.danmaku.parser.BaseDanmakuParser;

public class DanmakuView extends View implements IDanmakuView {
    private final Danmakus danmakus = new Danmakus();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private DrawHandler.Callback callback;
    private OnDanmakuClickListener clickListener;
    private DanmakuContext config;
    private BaseDanmaku latest;
    private long startTime = -1;

    public DanmakuView(Context context) {
        super(context);
    }

    public DanmakuView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setCallback(DrawHandler.Callback callback) {
        this.callback = callback;
    }

    @Override
    public void setOnDanmakuClickListener(OnDanmakuClickListener listener) {
        clickListener = listener;
    }

    @Override
    public void prepare(BaseDanmakuParser parser, DanmakuContext config) {
        this.config = config;
        IDanmakus loaded = parser.getDanmakus();
        if (loaded instanceof Danmakus) {
            danmakus.items.addAll(((Danmakus) loaded).items);
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.prepared();
                }
            }
        });
    }

    @Override
    public void enableDanmakuDrawingCache(boolean enable) {
        setDrawingCacheEnabled(enable);
    }

    @Override
    public void start() {
        startTime = SystemClock.uptimeMillis();
        invalidate();
    }

    @Override
    public long getCurrentTime() {
        return startTime < 0 ? 0 : SystemClock.uptimeMillis() - startTime;
    }

    @Override
    public void addDanmaku(BaseDanmaku item) {
        danmakus.items.add(item);
        postInvalidate();
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (startTime < 0) {
            return;
        }
        long now = getCurrentTime();
        List<BaseDanmaku> due = new ArrayList<>();
        for (BaseDanmaku d : danmakus.items) {
            if (d.time <= now) {
                due.add(d);
            }
        }
        if (due.size() < danmakus.size()) {
            postInvalidateDelayed(100);
        }
        int lines = config == null || config.maximumLines == 0 ? due.size() : Math.min(config.maximumLines, due.size());
        float scale = config == null ? 1f : config.scaleTextSize;
        float y = getPaddingTop();
        for (BaseDanmaku d : due.subList(due.size() - lines, due.size())) {
            paint.setTextSize(d.textSize * scale);
            paint.setColor(d.textColor);
            paint.setShadowLayer(2f, 0f, 0f, d.textShadowColor);
            y += d.padding + paint.getTextSize();
            canvas.drawText(String.valueOf(d.text), getPaddingLeft() + d.padding, y, paint);
            latest = d;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP && clickListener != null && latest != null) {
            clickListener.onDanmakuClick(latest);
        }
        return super.onTouchEvent(event);
    }
}
