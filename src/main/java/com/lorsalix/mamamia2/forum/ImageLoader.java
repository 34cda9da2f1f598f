/*
 * Loads images into ImageViews. load serves a hit from the soft-reference cache at once, shows a
 * placeholder, and queues a request for any url it could not serve. A single worker thread started
 * by init takes requests in order. It decodes a file under external storage directly, or fetches
 * the bytes through ForumApi and decodes them sampled down. Callers and the worker share the queue
 * under queueLock and count requests with the workSignal semaphore. Results are fitted into an
 * optional frame, cached and posted to the view's UI thread, where the view's stored token is
 * rechecked so a view reused for a new token does not get an older image.
 */
package com.lorsalix.mamamia2.forum;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.lorsalix.mamamia2.AppHelper;
import com.lorsalix.mamamia2.R;
import com.lorsalix.mamamia2.util.NamedThread;
import com.lorsalix.mamamia2.core.net.HttpClient;
import com.lorsalix.mamamia2.core.net.Response;
import com.lorsalix.mamamia2.view.ActivityStack;

import java.io.FileInputStream;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantLock;

public class ImageLoader extends BaseImageLoader
{
    //---------------------------------------------------------------------------------------------------------------
    private Semaphore               workSignal          = new Semaphore(0);
    private NamedThread              loaderThread;
    /**
     * incrementAndGet makes the first id 1, so a request id never equals -2, the value load
     * returns when nothing is queued.
     */
    private AtomicLong              requestCounter      = new AtomicLong(0);
    /**
     * FIFO of pending requests; a cancelled request stays in it until the worker dequeues and
     * skips it.
     */
    private ArrayList<LoadRequest>  queue               = new ArrayList<>();
    private ReentrantLock           queueLock           = new ReentrantLock();

    //---------------------------------------------------------------------------------------------------------------
    public class LoadRequest
    {
        Object      token;
        View[]      views;
        Object[]    args;
        long        requestId   = -2;
        /**
         * Set only by cancel while the request is still queued; the worker checks it right after
         * dequeue.
         */
        boolean     cancelled   = false;
        String      cacheKey;
    }

    //---------------------------------------------------------------------------------------------------------------
    public void enqueue(LoadRequest request)
    {
        try {
            queueLock.lock();
            queue.add(request);
        } finally {
            queueLock.unlock();
        }
    }

    //---------------------------------------------------------------------------------------------------------------
    public LoadRequest dequeue()
    {
        try {
            queueLock.lock();
            // remove(0) takes the oldest request and throws IndexOutOfBoundsException on an empty
            // list, which is why every dequeue is paired with a permit released after an enqueue.
            return queue.remove(0);
        } finally {
            queueLock.unlock();
        }
    }

    //---------------------------------------------------------------------------------------------------------------
    @Override
    public void cancel(long requestId)
    {
        // Ids are unique, so at most one queued request matches and is marked. A request already
        // taken by the worker, or its running fetch, is not affected, and an unknown id does
        // nothing. Unlike the base method, this does not call ForumApi.
        try {
            queueLock.lock();
            Iterator<LoadRequest> iterator = queue.iterator();
            while (iterator.hasNext()) {
                LoadRequest request = iterator.next();
                if (request.requestId == requestId) {
                    request.cancelled = true;
                    return;
                }
            }
        } finally {
            queueLock.unlock();
        }
    }

    //---------------------------------------------------------------------------------------------------------------
    public ImageLoader(ActivityStack.DispatchHandler _host)
    {
        super(_host);
    }

    //---------------------------------------------------------------------------------------------------------------
    @Override
    public boolean init(LoaderHandle dispatcher)
    {
        // Every call starts another worker thread on the same queue and semaphore; super.init then
        // sets the flag that clear requires.
        loaderThread = new NamedThread("imageLoader") {
            @Override
            public void run() {
                super.run();
                while (true) {
                    // Wait
                    try {
                        // Blocks until load has queued a request.
                        workSignal.acquire(1);
                    } catch (InterruptedException ex) {
                        ex.printStackTrace();
                    }
                    final LoadRequest request = dequeue();

                    // The cancelled request is already out of the queue, so skipping it simply
                    // drops it.
                    if (request.cancelled == true) {
                        continue;
                    }

                    // Parse fields
                    final Object token      = request.token;
                    final View[] views      = request.views;
                    final Object[] args     = request.args;
                    // args follow load's layout: [0] url, [1] placeholder resource id, [2]
                    // LoadCallback, [3] frame resource id or -1. views[0] must be an ImageView.
                    final ImageView view    = (ImageView)views[0];
                    final String url = args.length >= 1 ? (String)args[0] : null;
                    @SuppressWarnings("unused")
                    final int defId = args.length >= 2 ? (Integer)args[1] : -1;    // Default
                    final LoadCallback callback = args.length >= 3 ? (LoadCallback)args[2] : null;
                    final int frameId = args.length >= 4 ? (Integer)args[3] : -1;

                    final String cacheKey = request.cacheKey;

                    // A url containing the external storage path is read from disk, and anything
                    // else is fetched. url is non-empty here because load queues only requests
                    // with a non-empty url.
                    if (url.contains(Environment.getExternalStorageDirectory().getPath()) == true) {
                        try {
                            // 先获取一个path的输入流
                            FileInputStream fis = new FileInputStream(url);
                            // 调用BitmapFactory.decodeFileDescriptor获取图片
                            BitmapFactory.Options opts = new BitmapFactory.Options();
                            // Decoded at full size with default options, unlike the network
                            // branch, which samples down.
                            Bitmap bitmap = BitmapFactory.decodeFileDescriptor(fis.getFD(), null, opts);
                            fis.close();
                            if (bitmap != null) {
                                final Bitmap fBitmap = bitmap;

                                // Drops a UI runnable stored earlier in the view's tag_imageloader
                                // tag so it cannot overwrite this result; the runnable posted here
                                // is not stored in the tag itself.
                                Runnable runable = (Runnable) view.getTag(R.id.tag_imageloader);
                                if (runable != null)
                                    view.removeCallbacks(runable);
                                // Fitting, caching and setting run on the UI thread. The bitmap is
                                // cached even when the token check finds the view now belongs to
                                // another load.
                                view.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Bitmap bitmap = fitBitmapToView(view, fBitmap, frameId);
                                        // put into cache
                                        SoftReference<Object> sf = new SoftReference<Object>(bitmap);
                                        putBitmap(cacheKey, sf);

                                        if (getViewTag(view.hashCode()) == token)
                                            view.setImageBitmap(bitmap);
                                    }
                                });
                            }
                            // Called on the worker thread right after posting, so success means
                            // decoded, not yet displayed.
                            if (callback != null) {
                                callback.onResult(bitmap != null, null);
                            }
                        } catch (Exception ex) {
                            // Any failure, such as a missing file, reports false to the callback.
                            AppHelper.handleException(ex);
                            if (callback != null) {
                                callback.onResult(false, null);
                            }
                        }
                    // Or access network
                    } else {
                        // A mutable holder is needed because the anonymous callback can capture
                        // only effectively final locals, yet the id exists only once fetchFile
                        // returns.
                        final AtomicLong taskId = new AtomicLong();
                        taskId.set(
                                ForumApi.fetchFile("http://storage.example/", AppHelper.buildLocalPicturePath(url), 3600000000L, new ForumApi.RequestCallback() {
                            @Override
                            public boolean onResponse(HttpClient.ApiItem[] items, int index, Response.ApiRecord record, ForumApi.Result output, boolean fromCache) {
                                boolean              handled = true;

                                // Fails when the record is not a success or the result code is not
                                // one ForumApi handles.
                                if (!ForumApi.isSuccess(record) || ForumApi.isHandledCode(output.code) == false) {
                                    handled = false;
                                }

                                if (handled == true) {
                                    final byte[] picData = (byte[]) output.data;

                                    // First decode with inJustDecodeBounds=true to check dimensions
                                    final BitmapFactory.Options options = new BitmapFactory.Options();
                                    // The first pass reads only outWidth and outHeight without
                                    // allocating pixels, so the sample size is chosen before the
                                    // real decode.
                                    options.inJustDecodeBounds = true;
                                    BitmapFactory.decodeByteArray(picData, 0, picData.length, options);

                                    // Calculate inSampleSize
                                    options.inSampleSize = calculateSampleSize(view.getWidth(), view.getHeight(), options.outWidth, options.outHeight);

                                    // Decode bitmap with inSampleSize set
                                    options.inJustDecodeBounds = false;
                                    // The second pass applies the sample size; inMutable asks for
                                    // an editable bitmap.
                                    options.inMutable = true;

                                    final Bitmap bitmap = BitmapFactory.decodeByteArray(picData, 0, picData.length, options);
                                    if (bitmap != null) {
                                        Runnable runable = new Runnable() {
                                            @Override
                                            public void run() {
                                                Bitmap bitmapFit = fitBitmapToView(view, bitmap, frameId);
                                                // put into cache
                                                SoftReference<Object> sf = new SoftReference<Object>(bitmapFit);
                                                putBitmap(cacheKey, sf);

                                                // Just to make sure this is not a view reuse case
                                                if (getViewTag(view.hashCode()) == token) {
                                                    view.setImageBitmap(bitmapFit);
                                                }
                                            }
                                        };
                                        // Storing the runnable in the tag before posting makes
                                        // load's placeholder runnable, which runs only while the
                                        // tag is null, skip itself, and lets the local-file branch
                                        // remove this runnable with removeCallbacks.
                                        view.setTag(R.id.tag_imageloader, runable);
                                        view.post(runable);
                                        // Reported from the fetch callback, before the posted
                                        // runnable has set the bitmap.
                                        if (callback != null) {
                                            callback.onResult(true, null);
                                        }
                                    } else {
                                        handled = false;
                                    }
                                }

                                if (!handled && callback != null) {
                                    callback.onResult(false, null);
                                }
                                // False covers a failed status, an unhandled result code or a
                                // failed decode, and in each of those cases the callback has
                                // already been told.
                                return handled;
                            }

                            @Override
                            public void onFinish(HttpClient.ApiItem[] items) {
                                // Once the fetch ends its id leaves pendingIds, so clear no longer
                                // cancels it.
                                AppHelper.removeLockedId(taskId.get(), sharedLock, pendingIds);
                            }
                        }));

                        // Registered so clear can cancel the fetch, and recorded under the view's
                        // hash so a later load with another token can cancel it.
                        AppHelper.addLockedId(taskId.get(), sharedLock, pendingIds);
                        putRequestId(view.hashCode(), taskId.get());
                    }

                } // while (true)
            } // run()
        }; // thread
        loaderThread.start();

        return super.init(dispatcher);
    }

    //---------------------------------------------------------------------------------------------------------------
    @Override
    public long load(Object token, View[] views, Object... args)
    {
        // Must run on the UI thread, since it sets the view's bitmap directly. Returns -2 when
        // nothing is queued: no url and no placeholder, a cache hit, or placeholder only.
        // Otherwise it returns the new request id for cancel. A missing args[1] selects the
        // default placeholder; -2 there means none.
        ImageView target  = (ImageView)views[0];
        long result = -2;
        String url = args.length >= 1      ? (String)args[0]       : null;
        int priId = args.length >= 2 ? (Integer) args[1] : R.drawable.ic_default_img;
        final LoadCallback callback = args.length >= 3 ? (LoadCallback)args[2] : null;
        int frameId = args.length >= 4 ? (Integer) args[3] : -1;

        if (TextUtils.isEmpty(url) && priId == -2){
            return -2;
        }

        // Keys are concatenated without a separator: placeholder 7 with frame 3 gives "73", url
        // "a.jpg" with no frame gives "a.jpg-1", and an absent source gets "".
        String cacheKeyPri = priId != -2 ? priId + "" + frameId : "";
        String cacheKeyCom = !TextUtils.isEmpty(url) ? url + frameId : "";

        // When the view gets a new token, its recorded fetch is cancelled through the base cancel,
        // which targets ForumApi task ids rather than queued request ids.
        if (token != getViewTag(target.hashCode())) {
            Long oldTaskId = getRequestId(target.hashCode());
            if (oldTaskId != null) {
                super.cancel(oldTaskId);
            }
        }
        putViewTag(target.hashCode(),token);

        if(!TextUtils.isEmpty(url)) {
            // A hit sets the bitmap at once, reports success and queues nothing; a reference whose
            // bitmap was reclaimed is removed and loading continues.
            SoftReference<Object> sf = getBitmap(cacheKeyCom);
            if (sf != null) {
                Bitmap bitmap = (Bitmap) sf.get();
                if (bitmap != null) {
                    target.setImageBitmap(bitmap);
                    if (callback != null) {
                        callback.onResult(true, null);
                    }
                    return -2;
                } else {
                    removeBitmap(cacheKeyCom);
                }
            }
        }

        Bitmap bmpDef = null;
        if(priId != -2) {
            // A cached placeholder is shown now; otherwise bmpDef stays null and the placeholder
            // is built below.
            SoftReference<Object> sfDef = getBitmap(cacheKeyPri);
            if (sfDef != null) {
                bmpDef = (Bitmap) sfDef.get();
                if (bmpDef == null) {
                    removeBitmap(cacheKeyPri);
                } else {
                    target.setImageBitmap(bmpDef);
                }
            }
        }

        // 先设置default图片
        target.setTag(R.id.tag_imageloader,null);
        // The tag was just cleared to mark that no network result is pending. The worker sets it
        // to its runnable, and the placeholder runnable checks it is still null, so a fast network
        // result is not replaced by the placeholder.
        if (bmpDef == null && priId != -2) {
            // Runs later on the UI thread: the drawable is wrapped, drawn at its intrinsic size,
            // fitted to the frame and cached under cacheKeyPri even if the token no longer
            // matches.
            target.post(new Runnable() {
                @Override
                public void run() {
                    if (target.getTag(R.id.tag_imageloader) == null) {
                        Drawable drawable = target.getResources().getDrawable(priId);
                        Drawable wrapped = android.support.v4.graphics.drawable.DrawableCompat.wrap(drawable);
                        Bitmap defBitmap = drawableToBitmap(wrapped);
                        Bitmap bitmap = fitBitmapToView(target, defBitmap, frameId);
                        SoftReference<Object> sf = new SoftReference<Object>(bitmap);
                        putBitmap(cacheKeyPri, sf);
                        // just to make sure this is not a view reuse case
                        if (getViewTag(target.hashCode()) == token) {
                            target.setImageBitmap(bitmap);
                        }
                    }
                }
            });
        }

        // With only a placeholder, nothing is queued and result is still -2.
        if(TextUtils.isEmpty(url)) {
            // 直接用default
            return result;
        }


        // Create request
        LoadRequest newRequest  = new LoadRequest();
        newRequest.token        = token;
        newRequest.views        = views;
        newRequest.args         = args;
        newRequest.cacheKey     = cacheKeyCom;

        // The id is assigned before enqueue so cancel can match it while queued, and enqueue
        // precedes release so the permit never wakes the worker to an empty queue.
        result = requestCounter.incrementAndGet();
        newRequest.requestId = result;

        enqueue(newRequest);
        workSignal.release(1);


        return result;
    }

    /**
     * Works on bytes at 4 per pixel against a 512000 budget. For example, 1000x800 gives 3200000,
     * and integer division by 512000 gives 6. The square root is 2.449, truncated into sampleSize
     * as 2, so 3 is returned. A 300x400 image, at 480000 bytes, returns 1.
     */
    public static int calculateSampleSize(int currViewWidth, int currViewHeight, int oriPicWidth, int oriPicHeight) {
        final int maxPixel = 500 * 1024// 选择一个固定数
                ,picPixel = oriPicWidth*oriPicHeight*4; // 原始图片的点阵数
        int sampleSize = 1;

        // 若点阵小于固定数，直接取samplesize是1
        if(maxPixel > picPixel){
            return sampleSize;
        }

        // picPixel/maxPixel is integer division, so the ratio is truncated before the square root;
        // at exactly 512000 bytes the ratio is 1 and the result is 2.
        double indicSize = Math.sqrt(picPixel/maxPixel);

        if (Double.isNaN(indicSize) || indicSize == 0){
            return sampleSize;
        }

        // The compound assignment truncates the double to int, and the increment then adds one
        // more.
        sampleSize *= indicSize;
        return ++sampleSize;
    }

    /**
     * With a frame resource and a laid-out view, returns a new view-sized bitmap that has the
     * frame drawable's shape, with the image scaled to cover the view and centered. With frame -1
     * or a zero view size, the original bitmap is returned unchanged.
     */
    private Bitmap fitBitmapToView(ImageView target, final Bitmap oriBmp, int drawableRes) {
        if (drawableRes == -1 || target.getWidth() == 0 || target.getHeight() == 0) {
            return oriBmp;
        }
        // Decode Bitmap from Resource
        Bitmap watermark = Bitmap.createBitmap(target.getWidth(), target.getHeight(), Bitmap.Config.ARGB_8888);
        Bitmap rawPhotoFrameBitmap = Bitmap.createBitmap(target.getWidth(), target.getHeight(), Bitmap.Config.ARGB_8888);
        Drawable watermarkDrawable = target.getResources().getDrawable(drawableRes);

        Canvas borderCanvas = new Canvas(rawPhotoFrameBitmap);
        watermarkDrawable.setBounds(0, 0, borderCanvas.getWidth(), borderCanvas.getHeight());
        watermarkDrawable.draw(borderCanvas);

        float vw = target.getWidth(), vh = target.getHeight();
        float bw = oriBmp.getWidth(), bh = oriBmp.getHeight();
        float tx = 0, ty = 0, scale = 1;

        if (bw != vw || bh != vh) {
            // Scale to cover the whole view, then center the overflow
            scale = vw / bw > vh / bh ? vw / bw : vh / bh;
            float sbw = bw * scale;
            float sbh = bh * scale;
            if (sbw > vw) {
                tx = (vw - sbw) / 2;
            }
            if (sbh > vh) {
                ty = (vh - sbh) / 2;
            }
        }

        Matrix m = new Matrix();
        m.postScale(scale, scale);
        m.postTranslate(tx, ty);


        Canvas cWatermarked = new Canvas(watermark);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // The frame is drawn first as destination; with SRC_IN the image then keeps only the
        // pixels where the frame is non-transparent, weighted by the frame's alpha.
        cWatermarked.drawBitmap(rawPhotoFrameBitmap, 0, 0, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        cWatermarked.drawBitmap(oriBmp, m, paint);
        paint.setXfermode(null);

        // Only the temporary frame bitmap is recycled; oriBmp is left to the caller.
        rawPhotoFrameBitmap.recycle();
        return watermark;
    }

    /**
     * Renders a drawable at its intrinsic size, which must be positive, into a new bitmap; opaque
     * drawables use RGB_565 at 2 bytes per pixel, others ARGB_8888 to keep transparency.
     */
    public static Bitmap drawableToBitmap(Drawable drawable) {

        int w = drawable.getIntrinsicWidth();
        int h = drawable.getIntrinsicHeight();

        Bitmap.Config config = drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888
                : Bitmap.Config.RGB_565;

        Bitmap bitmap = Bitmap.createBitmap(w, h, config);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        drawable.draw(canvas);
        return bitmap;

    }
}
