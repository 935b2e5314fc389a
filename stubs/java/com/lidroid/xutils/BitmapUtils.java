// A small stand-in for xUtils' BitmapUtils: loads images from URLs into views, with memory and disk caches.
package com.lidroid.xutils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.LruCache;
import android.view.View;
import android.widget.ImageView;

import com.lidroid.xutils.bitmap.BitmapDisplayConfig;
import com.lidroid.xutils.bitmap.core.BitmapSize;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BitmapUtils {

    private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(3);

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Context context;
    private final File diskCacheDir;
    private final LruCache<String, Bitmap> memoryCache;
    /** 每个 View 最后一次要显示的 uri，列表复用 View 时旧的结果不再显示 */
    private final Map<View, String> pending = new WeakHashMap<>();
    private boolean memoryCacheEnabled = true;
    private BitmapSize maxSize;
    private int loadingImage;
    private int loadFailedImage;

    /** 与 xUtils 一样，小于 2M 的内存缓存大小改用可用内存的 30% */
    public BitmapUtils(Context context, String diskCachePath, int memoryCacheSize) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        diskCacheDir = diskCachePath != null ? new File(diskCachePath) : new File(context.getCacheDir(), "xBitmapCache");
        int size = memoryCacheSize >= 2 * 1024 * 1024 ? memoryCacheSize : (int) (Runtime.getRuntime().maxMemory() * 0.3);
        memoryCache = new LruCache<String, Bitmap>(size) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                return value.getByteCount();
            }
        };
    }

    public BitmapUtils configMemoryCacheEnabled(boolean enabled) {
        memoryCacheEnabled = enabled;
        return this;
    }

    public BitmapUtils configDefaultBitmapMaxSize(BitmapSize size) {
        maxSize = size;
        return this;
    }

    public BitmapUtils configDefaultLoadFailedImage(int resId) {
        loadFailedImage = resId;
        return this;
    }

    public BitmapUtils configDefaultLoadingImage(int resId) {
        loadingImage = resId;
        return this;
    }

    public Bitmap getBitmapFromMemCache(String uri, BitmapDisplayConfig config) {
        return memoryCacheEnabled && uri != null ? memoryCache.get(uri) : null;
    }

    public File getBitmapFileFromDiskCache(String uri) {
        File file = diskFile(uri);
        return file.exists() ? file : null;
    }

    public void clearCache() {
        memoryCache.evictAll();
        File[] files = diskCacheDir.listFiles();
        if (files != null) {
            for (File f : files)
                f.delete();
        }
    }

    public <T extends View> void display(T container, String uri) {
        display(container, uri, null);
    }

    /** 先显示加载中的图片，后台依次查内存、磁盘缓存和网络，成功后在主线程显示，失败显示失败图片 */
    public <T extends View> void display(final T container, final String uri, BitmapDisplayConfig config) {
        // Only the loading and failed drawables are read from config. Unlike xUtils, its max size
        // and animation are not used, and the default max size applies to every image.
        Drawable loading = config != null && config.getLoadingDrawable() != null ? config.getLoadingDrawable() : drawable(loadingImage);
        final Drawable failed = config != null && config.getLoadFailedDrawable() != null ? config.getLoadFailedDrawable()
                : drawable(loadFailedImage);
        pending.put(container, uri);
        if (TextUtils.isEmpty(uri)) {
            show(container, failed);
            return;
        }
        Bitmap cached = getBitmapFromMemCache(uri, config);
        if (cached != null) {
            show(container, new BitmapDrawable(context.getResources(), cached));
            return;
        }
        show(container, loading);
        // Unlike xUtils, an earlier load for a reused view is not cancelled. That download still
        // runs, and only its display is skipped by the pending check.
        EXECUTOR.execute(() -> {
            final Bitmap bitmap = load(uri);
            mainHandler.post(() -> {
                if (uri.equals(pending.get(container)))
                    show(container, bitmap != null ? new BitmapDrawable(context.getResources(), bitmap) : failed);
            });
        });
    }

    /** 在后台线程：从磁盘缓存或网络取图并按最大尺寸解码，失败返回 null */
    private Bitmap load(String uri) {
        try {
            File file = diskFile(uri);
            if (!file.exists()) {
                // Unlike xUtils' size-capped disk cache, nothing here is evicted by size. Files
                // stay until clearCache deletes them.
                diskCacheDir.mkdirs();
                File tmp = new File(file.getPath() + ".tmp");
                HttpURLConnection conn = (HttpURLConnection) new URL(uri).openConnection();
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(15000);
                try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(tmp)) {
                    byte[] buf = new byte[8192];
                    int n;
                    while ((n = in.read(buf)) != -1)
                        out.write(buf, 0, n);
                } finally {
                    conn.disconnect();
                }
                if (!tmp.renameTo(file))
                    return null;
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            if (maxSize != null) {
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(file.getPath(), options);
                int sample = 1;
                while (options.outWidth / sample > maxSize.getWidth() || options.outHeight / sample > maxSize.getHeight())
                    sample *= 2;
                options.inSampleSize = sample;
                options.inJustDecodeBounds = false;
            }
            Bitmap bitmap = BitmapFactory.decodeFile(file.getPath(), options);
            if (bitmap == null)
                file.delete(); // 不是图片，不留在缓存里
            else if (memoryCacheEnabled)
                memoryCache.put(uri, bitmap);
            return bitmap;
        } catch (Exception e) {
            return null;
        }
    }

    private File diskFile(String uri) {
        try {
            byte[] md5 = MessageDigest.getInstance("MD5").digest(String.valueOf(uri).getBytes(StandardCharsets.UTF_8));
            return new File(diskCacheDir, String.format("%032x", new BigInteger(1, md5)));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private Drawable drawable(int resId) {
        return resId == 0 ? null : context.getResources().getDrawable(resId);
    }

    private static void show(View view, Drawable drawable) {
        if (view instanceof ImageView)
            ((ImageView) view).setImageDrawable(drawable);
        else
            view.setBackground(drawable);
    }
}
