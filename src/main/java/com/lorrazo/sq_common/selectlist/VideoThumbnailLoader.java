/*
 * Makes video thumbnails on pool threads and delivers them to ImageViews, with an in-memory LRU
 * cache in front. loadThumbnail posts a cached bitmap straight to the UI handler or queues a task.
 * A looper thread hands queued tasks to a fixed pool one per message and blocks on a semaphore
 * once the permits run out, so FIFO or LIFO order decides which waiting task goes next. Each task
 * caches its bitmap, posts it to the UI handler and frees its permit.
 */
package com.lorrazo.sq_common.selectlist;

import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.util.LruCache;
import android.widget.ImageView;

import java.util.LinkedList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;

public class VideoThumbnailLoader {
    private static VideoThumbnailLoader instance;
    private LruCache<String, Bitmap> bitmapCache;
    //线程池
    private ExecutorService executor;
    private int threadCount = 1;

    public enum Type {FIFO, LIFO}

    private Type taskType = Type.LIFO;
    //任务队列
    private LinkedList<Runnable> taskQueue;

    //后台轮询线程
    private Thread loopThread;
    private Handler workerHandler;
    private volatile Semaphore poolSemaphore;
    /**
     * Starts with no permits and gets one when the looper thread has built workerHandler, so
     * addTask can wait for that.
     */
    private volatile Semaphore loopReadySemaphore = new Semaphore(0);
    private Handler uiHandler;

    private VideoThumbnailLoader(int threadCount, Type taskType) {
        initLoader(threadCount, taskType);
    }

    private void initLoader(int threadCount, Type taskType) {
        loopThread = new Thread() {
            @Override
            public void run() {
                Looper.prepare();
                workerHandler = new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        // With three permits, the fourth message still submits its task and then
                        // blocks here until some task releases; tasks behind it stay in taskQueue,
                        // where FIFO or LIFO picks which goes next.
                        executor.execute(takeTask());
                        try {
                            poolSemaphore.acquire();
                        } catch (InterruptedException e) {
                        }
                    }
                };
                //释放信号量，此时不阻塞
                loopReadySemaphore.release();
                Looper.loop();
            }
        };
        loopThread.start();

        // A cache budget of one eighth of the heap limit, in bytes as sizeOf counts them: 256 MiB
        // gives 32 MiB, room for about 42 bitmaps of 786432 bytes (512 by 384 at 4 bytes a pixel).
        int cacheMemory = (int) Runtime.getRuntime().maxMemory() / 8;
        bitmapCache = new LruCache<String, Bitmap>(cacheMemory) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                return bitmapSize(key, value);
            }

            protected int bitmapSize(String key, Bitmap value) {
                return value.getRowBytes() * value.getHeight();
            }
        };
        executor = Executors.newFixedThreadPool(threadCount);
        poolSemaphore = new Semaphore(threadCount);
        taskQueue = new LinkedList<>();
        this.taskType = taskType == null ? Type.LIFO : taskType;
    }

    public void loadThumbnail(final String path, final ImageView imageView) {
        // The tag marks the path this view currently wants; the UI handler checks it so that a
        // recycled view does not show a thumbnail meant for an earlier item.
        imageView.setTag(path);

        if (uiHandler == null) {
            // A Handler built with no looper binds to the calling thread's looper, so the first
            // loadThumbnail call must come from the main thread, which then receives every
            // delivery.
            uiHandler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    ThumbnailMessage holder = (ThumbnailMessage) msg.obj;
                    ImageView iv = holder.imageView;
                    Bitmap bm = holder.bitmap;
                    String p = holder.path;
                    if (iv.getTag().toString().equals(p)) {
                        iv.setImageBitmap(bm);
                    }
                }
            };
        }
        Bitmap bitmap = getCachedBitmap(path);
        if (bitmap != null) {
            ThumbnailMessage holder = new ThumbnailMessage();
            holder.bitmap = bitmap;
            holder.imageView = imageView;
            holder.path = path;
            Message message = Message.obtain();
            message.obj = holder;
            // Even a cache hit goes through the handler, so the image is set on a later turn of
            // the UI loop and the same tag check applies.
            uiHandler.sendMessage(message);
        } else {
            addTask(new Runnable() {
                @Override
                public void run() {
                    // When no thumbnail can be made, nothing is cached, the lookup below gives
                    // null and the view is cleared.
                    final Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Images.Thumbnails.MINI_KIND);
                    addBitmapToCache(path, bitmap);
                    ThumbnailMessage holder = new ThumbnailMessage();
                    holder.bitmap = getCachedBitmap(path);
                    holder.imageView = imageView;
                    holder.path = path;
                    Message message = Message.obtain();
                    message.obj = holder;
                    uiHandler.sendMessage(message);
                    poolSemaphore.release();
                }
            });
        }
    }

    private synchronized void addTask(Runnable runnable) {
        try {
            // Waits only until the looper thread has finished setting up; once workerHandler is
            // set, no wait happens.
            if (workerHandler == null) {
                //处于阻塞
                //loopReadySemaphore不进行释放，阻塞状态继续
                //loop线程里的looper对象初始化，loopReadySemaphore信号量释放，此时不阻塞
                loopReadySemaphore.acquire();
            }
        } catch (InterruptedException e) {
        }
        taskQueue.add(runnable);
        workerHandler.sendEmptyMessage(0x110);
    }

    private synchronized Runnable takeTask() {
        if (taskType == Type.FIFO) {
            return taskQueue.removeFirst();
        } else if (taskType == Type.LIFO) {
            return taskQueue.removeLast();
        }
        return null;
    }

    /**
     * Double-checked creation: the first call's thread count and order are kept, and the arguments
     * of later calls are ignored.
     */
    public static VideoThumbnailLoader getInstance(int threadCount, Type taskType) {
        if (instance == null) {
            synchronized (VideoThumbnailLoader.class) {
                if (instance == null) {
                    instance = new VideoThumbnailLoader(threadCount, taskType);
                }
            }
        }
        return instance;
    }

    private Bitmap getCachedBitmap(String key) {
        return bitmapCache.get(key);
    }

    private void addBitmapToCache(String key, Bitmap bitmap) {
        // An existing entry is kept rather than replaced, and null bitmaps are not stored.
        if (getCachedBitmap(key) == null) {
            if (bitmap != null) {
                bitmapCache.put(key, bitmap);
            }
        }
    }

    private class ThumbnailMessage {
        ImageView imageView;
        Bitmap bitmap;
        String path;
    }
}
