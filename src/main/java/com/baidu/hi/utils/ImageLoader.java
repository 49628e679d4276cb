/*
 * Loads images into Fresco drawee views and sets up the shared Fresco pipeline the first time the
 * singleton is requested. Each public method that fills a view first compares a per-view string
 * tag, made of a letter prefix and the source, and returns early when the view already carries
 * that tag. It then builds a request from a URL, local file, asset, content URI or drawable
 * resource, and sets the view's failure image and rounding. Loads backed by cached files go
 * through startLoad. There an ImageLoadTask shows the local file, a fallback file or a default
 * drawable, and starts a typed download when the file is missing. When the download finishes, the
 * task re-applies the request on the main thread, but only while the view's tag still matches.
 * Postprocessors draw names, letters or overlay bitmaps onto default avatars, and helper methods
 * fetch bitmaps synchronously or find files in the disk caches.
 */
package com.baidu.hi.utils;

import android.app.ActivityManager;
import android.content.ContentUris;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.annotation.DimenRes;
import android.support.annotation.DrawableRes;
import android.support.annotation.FloatRange;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.ViewGroup;

import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.common.Constant;
import com.baidu.hi.imageloader.ImageResponse;
import com.baidu.hi.imageloader.callback.ImageResponseCallback;
import com.baidu.hi.imageloader.request.ImageRequest2;
import com.baidu.hi.image.ImageCacheManager;
import com.baidu.hi.logic.CookieLogic;
import com.baidu.hi.logic.StickerLogic;
import com.baidu.hi.http.HiSignUtil;
import com.facebook.cache.common.CacheKey;
import com.facebook.cache.common.SimpleCacheKey;
import com.facebook.cache.disk.DiskCacheConfig;
import com.facebook.common.internal.Supplier;
import com.facebook.common.references.CloseableReference;
import com.facebook.common.util.UriUtil;
import com.facebook.datasource.BaseDataSubscriber;
import com.facebook.datasource.DataSource;
import com.facebook.drawee.backends.pipeline.DraweeConfig;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.RoundingParams;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ImageDecodeOptions;
import com.facebook.imagepipeline.common.Priority;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.common.RotationOptions;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.core.ImagePipelineFactory;
import com.facebook.imagepipeline.memory.PoolConfig;
import com.facebook.imagepipeline.memory.PoolFactory;
import com.facebook.imagepipeline.request.BasePostprocessor;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.concurrent.TimeUnit;

import me.relex.photodraweeview.PhotoDraweeView;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Single shared loader. Its ResizeOptions and overlay bitmaps are built lazily on first use and
 * then reused by every later call, whatever Resources those calls pass.
 */
public class ImageLoader {
    /**
     * Base directory for both Fresco disk caches configured in initPipeline ("url" for the main
     * cache, "thumb" for small images).
     */
    private static final String cacheDir = Constant.IMAGE_CACHE_DIR;
    /**
     * volatile so the double-checked locking in getInstance never hands out a reference before the
     * constructor, and with it Fresco initialization, has finished.
     */
    private static volatile ImageLoader instance;

    /**
     * Lazily created by the get...Size helpers from dimension resources. A null value means the
     * size has not been read yet.
     */
    private ResizeOptions defaultSize;
    private ResizeOptions statusIconSize;
    private ResizeOptions smallSize;
    private ResizeOptions largeSize;
    private ResizeOptions thumbSize;
    private ResizeOptions shareThumbSize;
    /**
     * Overlay bitmaps drawn by TopicPostprocessor: 72x72 for topics and 123x123 for call records.
     * Each is decoded again if it has been recycled.
     */
    private Bitmap topicBitmap;
    private Bitmap recordBitmap;

    /**
     * The first call builds the instance, which runs Fresco.initialize. Every load method
     * therefore depends on getInstance having been called before it touches Fresco.
     */
    public static ImageLoader getInstance() {
        if (instance == null) {
            synchronized (ImageLoader.class) {
                if (instance == null) {
                    instance = new ImageLoader(HiApplication.context);
                }
            }
        }
        return instance;
    }

    /**
     * Uses the application context passed from getInstance. Building the loader and initializing
     * Fresco happen together, exactly once per process.
     */
    private ImageLoader(Context context) {
        // Fresco initialize
        initPipeline(context);
    }

    /**
     * Builds one OkHttp client and one ImagePipelineConfig, then initializes Fresco. Several local
     * variable names do not match their types, so the comments below go by type.
     */
    private void initPipeline(Context context) {

        // The connect, read and write timeouts are all 5000 ms.
        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .connectTimeout(5000L, TimeUnit.MILLISECONDS)
                .readTimeout(5000L, TimeUnit.MILLISECONDS)
                .writeTimeout(5000L, TimeUnit.MILLISECONDS)
                .addInterceptor(new Interceptor() {
                    @Override
                    public Response intercept(Chain chain) throws IOException {
                        // newBuilder copies the outgoing request so headers can be added without
                        // changing the original.
                        Request.Builder requestBuilder = chain.request().newBuilder();

                        // Runs for every request, online or not, before any cookie or sign header.
                        CookieLogic.addRequestHeaders(requestBuilder);    // add request header

                        // Cookies are attached only while the application reports itself online.
                        // Offline requests carry just the common headers.
                        if (HiApplication.isOnline()) {
                            CookieLogic.addCookieHeader(requestBuilder);

                            if (HiApplication.isHiSignEnabled()) {
                                String url = chain.request().url().toString();
                                // The sign header is added only for URLs containing this fixed
                                // host fragment, and only when signing is enabled.
                                if (url.contains("chat.example")) {
                                    String hiSignValue = HiSignUtil.getHiSign(url);
                                    // An empty sign yields no header at all, rather than an empty
                                    // one.
                                    if (!TextUtils.isEmpty(hiSignValue)) {
                                        requestBuilder.addHeader("hisign", hiSignValue);
                                    }
                                }
                            }
                        }
                        // Build new request
                        return chain.proceed(requestBuilder.build());
                    }
                })
                .build();

        // An empty set, passed to setRequestListeners below, so no request listeners are
        // registered.
        HashSet<com.facebook.imagepipeline.listener.RequestListener> requestListeners = new HashSet<>();
        // The same factory instance is used in resolveLocalFile, so cache keys computed there
        // match the keys the pipeline writes.
        com.facebook.imagepipeline.cache.DefaultCacheKeyFactory cacheKeyFactory = com.facebook.imagepipeline.cache.DefaultCacheKeyFactory.getInstance();

        // Pools built from the default PoolConfig, with no custom sizes.
        PoolFactory poolFactory = new PoolFactory(
                PoolConfig.newBuilder().build()
        );

        // Despite its name, this is the eviction-order supplier handed to both disk cache configs.
        com.facebook.cache.disk.DefaultEntryEvictionComparatorSupplier diskConfig = new com.facebook.cache.disk.DefaultEntryEvictionComparatorSupplier();
        // The logger, event listener and disk trimmable registry are all no-op instances, so disk
        // cache errors and events are not reported and disk trimming is not triggered from
        // outside.
        com.facebook.cache.common.NoOpCacheErrorLogger cacheLogger = com.facebook.cache.common.NoOpCacheErrorLogger.getInstance();
        com.facebook.cache.common.NoOpCacheEventListener cacheEvictionListener = com.facebook.cache.common.NoOpCacheEventListener.getInstance();
        com.facebook.common.disk.NoOpDiskTrimmableRegistry trimmableRegistry = com.facebook.common.disk.NoOpDiskTrimmableRegistry.getInstance();

        // Both disk caches live under cacheDir and share the same helpers. They differ only by the
        // base directory name.
        DiskCacheConfig mainDiskCache = DiskCacheConfig.newBuilder(context)
                .setBaseDirectoryPath(new File(cacheDir))
                .setBaseDirectoryName("url")
                .setEntryEvictionComparatorSupplier(diskConfig)
                .setCacheErrorLogger(cacheLogger)
                .setCacheEventListener(cacheEvictionListener)
                .setDiskTrimmableRegistry(trimmableRegistry)
                .build();

        DiskCacheConfig thumbDiskCache = DiskCacheConfig.newBuilder(context)
                .setBaseDirectoryPath(new File(cacheDir))
                .setBaseDirectoryName("thumb")
                .setEntryEvictionComparatorSupplier(diskConfig)
                .setCacheErrorLogger(cacheLogger)
                .setCacheEventListener(cacheEvictionListener)
                .setDiskTrimmableRegistry(trimmableRegistry)
                .build();

        // Despite its name, this is the file cache factory, built on dynamic default disk storage.
        // It creates the two disk caches from mainDiskCache and thumbDiskCache.
        com.facebook.imagepipeline.core.DiskStorageCacheFactory memoryCacheParamsSupplier =
                new com.facebook.imagepipeline.core.DiskStorageCacheFactory(new com.facebook.imagepipeline.core.DynamicDefaultDiskStorageFactory());

        // Decides which progressive JPEG scans are decoded; paired with the progressive-rendering
        // default set after the build.
        com.facebook.imagepipeline.decoder.SimpleProgressiveJpegConfig imageDecoder = new com.facebook.imagepipeline.decoder.SimpleProgressiveJpegConfig();

        // Decode and background executors sized to the number of available processors, e.g. 8
        // threads' worth on an 8-core device.
        com.facebook.imagepipeline.core.DefaultExecutorSupplier threadPoolConfig =
                new com.facebook.imagepipeline.core.DefaultExecutorSupplier(Runtime.getRuntime().availableProcessors());

        // Despite its name, a no-op image cache statistics tracker.
        com.facebook.imagepipeline.cache.NoOpImageCacheStatsTracker bitmapPoolParams = com.facebook.imagepipeline.cache.NoOpImageCacheStatsTracker.getInstance();

        // No-op memory trimmable registry, so memory pressure is not routed to Fresco through a
        // registry here.
        com.facebook.common.memory.NoOpMemoryTrimmableRegistry memoryTrimmableRegistry = com.facebook.common.memory.NoOpMemoryTrimmableRegistry.getInstance();

        // Bitmap memory cache limits are derived from the ActivityManager's memory class.
        com.facebook.imagepipeline.cache.DefaultBitmapMemoryCacheParamsSupplier memoryInfoProvider = new com.facebook.imagepipeline.cache.DefaultBitmapMemoryCacheParamsSupplier(
                (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)
        );

        // Despite its name, the sizing supplier for the encoded (undecoded) memory cache.
        com.facebook.imagepipeline.cache.DefaultEncodedMemoryCacheParamsSupplier pipelineExtras = new com.facebook.imagepipeline.cache.DefaultEncodedMemoryCacheParamsSupplier();

        // Returns true on every call. This instance is the prefetch switch set below.
        Supplier<Boolean> alwaysTrueSupplier = new Supplier<Boolean>() {
            // Backs get() below. Since it always returns true, prefetching is never switched off.
            public Boolean alwaysTrue() {
                return true;
            }

            @Override
            public Boolean get() {
                return alwaysTrue();
            }
        };

        // Enables WebP support, prepare-to-draw for bitmaps of any byte size from 0 to
        // Integer.MAX_VALUE, and downsampling, so ResizeOptions shrink images during decode rather
        // than after it.
        ImagePipelineConfig imagePipelineConfig = com.facebook.imagepipeline.backends.okhttp3.OkHttpImagePipelineConfigFactory.newBuilder(context, okHttpClient)
                .experiment().setWebpSupportEnabled(true)
                .experiment().setBitmapPrepareToDraw(true, 0, Integer.MAX_VALUE, true)
                .setDownsampleEnabled(true)
                // The Java pool for encoded images, and no native code: the host has no Fresco library.
                .setMemoryChunkType(com.facebook.imagepipeline.core.MemoryChunkType.BUFFER_MEMORY)
                .experiment().setNativeCodeDisabled(true)

                .setCacheKeyFactory(cacheKeyFactory)
                .setExecutorSupplier(threadPoolConfig)
                .setRequestListeners(requestListeners)
                .setPoolFactory(poolFactory)
                .setImageCacheStatsTracker(bitmapPoolParams)

                .setMemoryTrimmableRegistry(memoryTrimmableRegistry)
                .setProgressiveJpegConfig(imageDecoder)
                .setBitmapMemoryCacheParamsSupplier(memoryInfoProvider)
                .setEncodedMemoryCacheParamsSupplier(pipelineExtras)

                .setMainDiskCacheConfig(mainDiskCache)
                .setSmallImageDiskCacheConfig(thumbDiskCache)
                .setFileCacheFactory(memoryCacheParamsSupplier)
                .setIsPrefetchEnabledSupplier(alwaysTrueSupplier)
                .build();

        // Makes progressive rendering the default for image requests built afterwards.
        ImagePipelineConfig.getDefaultImageRequestConfig().setProgressiveRenderingEnabled(true);

        // Drawee config with the debug overlay turned off.
        DraweeConfig draweeConfig = new DraweeConfig.Builder()
                .setDrawDebugOverlay(false)
                .build();

        // Caps the number of decoded bitmaps tracked by the pipeline at 384. This runs before
        // Fresco.initialize.
        com.facebook.imagepipeline.memory.BitmapCounterProvider.initialize(com.facebook.imagepipeline.memory.BitmapCounterConfig.newBuilder().setMaxBitmapCount(384).build());

        // Must stay last: the pipeline and drawee configs built above take effect only through
        // this call.
        Fresco.initialize(context, imagePipelineConfig, draweeConfig);
    }

    /**
     * Loads with animation auto-play on; see loadImageInternal.
     */
    private void loadImage(@Nullable final String imageUri ,
                           @DrawableRes int mDefDrawableRes,
                           @Nullable ResizeOptions mResizeOptions,
                           @NonNull SimpleDraweeView imageView) {
        loadImageInternal(imageUri, mDefDrawableRes, mResizeOptions, imageView, true);
    }

    /**
     * Source choice: a non-empty URI wins; otherwise a non-zero drawable id is used; otherwise the
     * view's request is cleared. For example, ("", R.drawable.x) loads the resource, and (null, 0)
     * shows nothing.
     */
    private void loadImageInternal(@Nullable final String imageUri ,
                           @DrawableRes int mDefDrawableRes,
                           @Nullable ResizeOptions mResizeOptions,
                           @NonNull SimpleDraweeView imageView,
                           boolean isCyclied) {
        ImageRequestBuilder request = null;
        // Uri.parse accepts any scheme Fresco knows, so http(s), asset, res and file URIs all pass
        // straight through.
        if (!TextUtils.isEmpty(imageUri)) {
            request = ImageRequestBuilder.newBuilderWithSource(Uri.parse(imageUri));  // http/asset/res/file:///
        } else if (mDefDrawableRes != 0) {
            request = ImageRequestBuilder.newBuilderWithResourceId(mDefDrawableRes);
        }

        if (request != null) {
            // When isCyclied is true the controller auto-plays animations. Otherwise it does not, and
            // the request gets the force-static-image decode option instead.
            if (isCyclied) {
                imageView.setController(
                        Fresco.newDraweeControllerBuilder()
                                .setOldController(imageView.getController())
                                .setImageRequest(request.setResizeOptions(mResizeOptions).build())
                                .setAutoPlayAnimations(true)
                                .build());
            } else {
                imageView.setController(
                        Fresco.newDraweeControllerBuilder()
                                .setOldController(imageView.getController())
                                .setImageRequest(request.setResizeOptions(mResizeOptions).setImageDecodeOptions(ImageDecodeOptions.newBuilder().setForceStaticImage(true).build()).build())
                                .build());
            }
        } else {
            // Clears the view rather than leaving the previous image visible when nothing can be
            // loaded.
            imageView.setImageRequest(null);
        }
    }

    /**
     * A zero id leaves that image unchanged. Rounding is only filled in when none is set, so
     * rounding set earlier wins.
     */
    private void setPlaceholders(@NonNull SimpleDraweeView imageView,
                                 @DrawableRes int placeholderImageRes,
                                 @DrawableRes int failureImageRes) {
        GenericDraweeHierarchy hierarchy = imageView.getHierarchy();

        if ( placeholderImageRes != 0) {
            hierarchy.setPlaceholderImage(placeholderImageRes);
        }
        if (failureImageRes != 0) {
            hierarchy.setFailureImage(failureImageRes);
        }
        if(hierarchy.getRoundingParams() == null) {
            hierarchy.setRoundingParams(RoundingParams.asCircle());
        }
    }

    /**
     * Like setPlaceholders but never changes rounding. A zero id leaves the corresponding image as
     * it is.
     */
    private void setHierarchyImages(@NonNull SimpleDraweeView imageView,
                                 @DrawableRes int placeholderImageRes,
                                 @DrawableRes int failureImageRes) {
        GenericDraweeHierarchy hierarchy = imageView.getHierarchy();

        if (placeholderImageRes != 0) {
            hierarchy.setPlaceholderImage(placeholderImageRes);
        }
        if (failureImageRes != 0) {
            hierarchy.setFailureImage(failureImageRes);
        }
    }

    /**
     * Rounds corners by the px_8 dimension, and only when no rounding is set yet. Rounding left on
     * a recycled view is therefore kept.
     */
    private void setRoundedPlaceholders(@NonNull SimpleDraweeView imageView,
                                        @DrawableRes int placeholderImageRes,
                                        @DrawableRes int failureImageRes) {
        GenericDraweeHierarchy hierarchy = imageView.getHierarchy();

        if (placeholderImageRes != 0) {
            hierarchy.setPlaceholderImage(placeholderImageRes);
        }
        if (failureImageRes != 0) {
            hierarchy.setFailureImage(failureImageRes);
        }
        if(hierarchy.getRoundingParams() == null) {
            hierarchy.setRoundingParams(RoundingParams.fromCornersRadius(imageView.getResources().getDimension(R.dimen.px_8)));
        }
    }

    /**
     * The public order of corner arguments differs from RoundingParams' order; see the call below.
     */
    private void setRoundingRadii(@NonNull SimpleDraweeView imageView,
                                        @DrawableRes int placeholderImageRes,
                                        @DrawableRes int failureImageRes,
                                        @FloatRange float topLeft,
                                        @FloatRange float bottomLeft,
                                        @FloatRange float topRight,
                                        @FloatRange float bottomRight) {
        GenericDraweeHierarchy hierarchy = imageView.getHierarchy();

        if (placeholderImageRes != 0) {
            hierarchy.setPlaceholderImage(placeholderImageRes);
        }
        if (failureImageRes != 0) {
            hierarchy.setFailureImage(failureImageRes);
        }
        if(hierarchy.getRoundingParams() == null) {
            // fromCornersRadii takes topLeft, topRight, bottomRight, bottomLeft, so the arguments
            // are reordered from this method's topLeft, bottomLeft, topRight, bottomRight order.
            hierarchy.setRoundingParams(RoundingParams.fromCornersRadii(topLeft, topRight, bottomRight, bottomLeft));
        }
    }

    /**
     * Sets the request first, then placeholders and circle rounding on the same hierarchy. The
     * hierarchy changes do not depend on the load having finished.
     */
    private void loadImageWithPlaceholders(@Nullable final String imageUri,
                                        @DrawableRes int mDefDrawableRes,
                                        @DrawableRes int placeholderImageRes,
                                        @DrawableRes int failureImageRes,
                                        @Nullable ResizeOptions mResizeOptions,
                                        @NonNull SimpleDraweeView imageView) {
        loadImage(imageUri, mDefDrawableRes, mResizeOptions, imageView);
        setPlaceholders(imageView, placeholderImageRes, failureImageRes);
    }

    /**
     * Same as loadImageWithPlaceholders but leaves rounding unchanged.
     */
    private void loadImageWithHierarchy(@Nullable final String imageUri,
                                     @DrawableRes int mDefDrawableRes,
                                     @DrawableRes int placeholderImageRes,
                                     @DrawableRes int failureImageRes,
                                     @Nullable ResizeOptions mResizeOptions,
                                     @NonNull SimpleDraweeView imageView) {
        loadImage(imageUri, mDefDrawableRes, mResizeOptions, imageView);
        setHierarchyImages(imageView, placeholderImageRes, failureImageRes);
    }

    /**
     * Same as loadImageWithPlaceholders but with px_8 corner rounding instead of a circle.
     */
    private void loadRoundedImage(@Nullable final String imageUri,
                                        @DrawableRes int mDefDrawableRes,
                                        @DrawableRes int placeholderImageRes,
                                        @DrawableRes int failureImageRes,
                                        @Nullable ResizeOptions mResizeOptions,
                                        @NonNull SimpleDraweeView imageView) {
        loadImage(imageUri, mDefDrawableRes, mResizeOptions, imageView);
        setRoundedPlaceholders(imageView, placeholderImageRes, failureImageRes);
    }

    /**
     * Square hw_1 size, computed once from the first Resources passed and then reused for every
     * caller.
     */
    private ResizeOptions getDefaultSize(@NonNull Resources resources) {
        if (defaultSize == null) {
            int size = resources.getDimensionPixelSize(R.dimen.hw_1);
            defaultSize = new ResizeOptions(size, size);
        }
        return defaultSize;
    }

    // skip when there is no view or the view already carries the same tag
    private boolean shouldSkipLoad(@Nullable SimpleDraweeView imageView, @NonNull String tag) {
        return imageView == null ||  checkAndSetTag(imageView, tag);
    }

    /**
     * 加载用户头像
     *
     * @param imageUri
     * @param mDefDrawableRes 默认图
     * @param mResizeOptions 显示大小
     * @param imageView
     */
    public void loadUserImage(@Nullable final String imageUri ,
                              @DrawableRes int mDefDrawableRes,
                              @Nullable ResizeOptions mResizeOptions,
                              @Nullable SimpleDraweeView imageView) {
        // String concatenation turns a null URI into the tag "Unull". Repeated null loads on one
        // view are therefore skipped too.
        if (shouldSkipLoad(imageView, "U" + imageUri)) {
            return;
        }

        loadImage(imageUri, mDefDrawableRes, mResizeOptions, imageView);
        // The default drawable becomes only the failure image. The placeholder and rounding are
        // left as they were.
        setHierarchyImages(imageView, 0, mDefDrawableRes);
    }

    /**
     * 加载用户头像
     *
     * @param imageUri
     * @param mDefDrawableRes 默认图
     * @param mResizeOptions 显示大小
     * @param imageView
     * @param topLeft 圆角半径
     * @param bottomLeft 圆角半径
     * @param topRight 圆角半径
     * @param bottomRight 圆角半径
     */
    public void loadUserImageWithRadii(@Nullable final String imageUri ,
                                       @DrawableRes int mDefDrawableRes,
                                       @Nullable ResizeOptions mResizeOptions,
                                       @Nullable SimpleDraweeView imageView,
                                       @FloatRange float topLeft,
                                       @FloatRange float bottomLeft,
                                       @FloatRange float topRight,
                                       @FloatRange float bottomRight) {
        // Same tag as loadUserImage, so the two methods skip each other's loads of the same URI on
        // one view.
        if (shouldSkipLoad(imageView, "U" + imageUri)) {
            return;
        }

        // Passing false forces a static decode, so animated avatars show a single frame here.
        loadImageInternal(imageUri, mDefDrawableRes, mResizeOptions, imageView, false);
        setRoundingRadii(imageView, 0, mDefDrawableRes, topLeft, bottomLeft, topRight, bottomRight);
    }

    /**
     * 加载资源图片
     *
     * @param mDefDrawableRes 图片资源
     * @param mResizeOptions 显示大小
     * @param imageView
     */
    public void loadResourceImage(@DrawableRes int mDefDrawableRes,
                                  @Nullable ResizeOptions mResizeOptions,
                                  @Nullable SimpleDraweeView imageView) {
        // Tag is "R" plus the numeric id, e.g. "R2131230720". loadResourceImageWithSize,
        // loadStatusIcon and loadSmallIcon build the same tag, so a view already showing that id
        // through any of them is skipped.
        if (shouldSkipLoad(imageView, "R" + mDefDrawableRes)) {
            return;
        }

        // A null size means the resource is decoded without resizing.
        loadImageWithHierarchy(null, mDefDrawableRes, 0, 0,
                mResizeOptions,
                imageView);
    }

    /**
     * 加载资源图片，使用默认大小
     *
     * @param mDefDrawableRes 图片资源
     * @param imageView
     */
    public void loadResourceImageDefault(@DrawableRes int mDefDrawableRes,
                                         @Nullable SimpleDraweeView imageView) {
        // A null size makes loadResourceImageWithSize fall back to the default hw_1 size.
        loadResourceImageWithSize(mDefDrawableRes, imageView, null);
    }

    /**
     * 加载资源图片，自定义大小
     *
     * @param mDefDrawableRes 图片资源
     * @param imageView
     * @param mResizeOptions
     */
    public void loadResourceImageWithSize(@DrawableRes int mDefDrawableRes,
                                          @Nullable SimpleDraweeView imageView,
                                          @Nullable ResizeOptions mResizeOptions) {
        if (shouldSkipLoad(imageView, "R" + mDefDrawableRes)) {
            return;
        }

        // Unlike loadResourceImage, this path also applies circle rounding through
        // setPlaceholders.
        loadImageWithPlaceholders(null, mDefDrawableRes,
                0, 0,
                mResizeOptions != null ? mResizeOptions : getDefaultSize(imageView.getResources()),
                imageView);
    }

    /**
     * Square status_icon_size, cached after the first read.
     */
    private ResizeOptions getStatusIconSize(@NonNull Resources resources) {
        if (statusIconSize == null) {
            int size = resources.getDimensionPixelSize(R.dimen.status_icon_size);
            statusIconSize = new ResizeOptions(size, size);
        }
        return statusIconSize;
    }

    /**
     * 加载状态小图标
     *
     * @param mDefDrawableRes 图片资源
     * @param imageView
     */
    public void loadStatusIcon(@DrawableRes int mDefDrawableRes,
                               @Nullable SimpleDraweeView imageView) {
        if (shouldSkipLoad(imageView, "R" + mDefDrawableRes)) {
            return;
        }

        loadImageWithHierarchy(null, mDefDrawableRes,
                0, 0,
                getStatusIconSize(imageView.getResources()),
                imageView);
    }

    /**
     * Square px_18 size, cached after the first read.
     */
    private ResizeOptions getSmallSize(@NonNull Resources resources) {
        if (smallSize == null) {
            int size = resources.getDimensionPixelSize(R.dimen.px_18);
            smallSize = new ResizeOptions(size, size);
        }
        return smallSize;
    }

    /**
     * 加载小图标
     *
     * @param mDefDrawableRes 图片资源
     * @param imageView
     */
    public void loadSmallIcon(@DrawableRes int mDefDrawableRes,
                              @Nullable SimpleDraweeView imageView) {
        if (shouldSkipLoad(imageView, "R" + mDefDrawableRes)) {
            return;
        }

        loadImageWithHierarchy(null, mDefDrawableRes,
                0, 0,
                getSmallSize(imageView.getResources()),
                imageView);
    }

    /**
     * 加载公共账号头像
     *
     * @param imageUri
     * @param mResizeOptions 显示大小
     * @param imageView
     */
    public void loadPublicHeadIcon(@Nullable final String imageUri,
                                   @Nullable ResizeOptions mResizeOptions,
                                   @Nullable SimpleDraweeView imageView) {
        // The public-account default is used both as the source when the URI is empty and as the
        // failure image when the URI fails to load.
        if (shouldSkipLoad(imageView, "P" + imageUri)) {
            return;
        }
        loadImageWithPlaceholders(imageUri, R.drawable.default_headicon_public,
                0, R.drawable.default_headicon_public,
                mResizeOptions != null ? mResizeOptions : getDefaultSize(imageView.getResources()),
                imageView);
    }

    /**
     * 加载公共账号头像，默认大小
     *
     * @param imageUri
     * @param imageView
     */
    public void loadPublicHeadIconDefault(@Nullable final String imageUri,
                                          @Nullable SimpleDraweeView imageView) {
        // Same as loadPublicHeadIcon with a null size, except that the default size is always
        // used.
        if (shouldSkipLoad(imageView, "P" + imageUri)) {
            return;
        }

        loadImageWithPlaceholders(imageUri, R.drawable.default_headicon_public,
                0, R.drawable.default_headicon_public,
                getDefaultSize(imageView.getResources()),
                imageView);
    }

    /**
     * 加载Eapp应用图标
     *
     * @param iconUrl
     * @param imageView
     */
    public void loadEappIcon(final String iconUrl, @Nullable SimpleDraweeView imageView) {
        // Uses the px_48 large size and circle rounding, with the app default as both fallback
        // source and failure image.
        if (shouldSkipLoad(imageView, "E" + iconUrl)) {
            return;
        }

        loadImageWithPlaceholders(iconUrl, R.drawable.eapp_default_2,
                0, R.drawable.eapp_default_2,
                getLargeSize(imageView.getResources()),
                imageView);
    }

    /**
     * 加载Eapp应用图标
     *
     * @param iconUrl
     * @param mResizeOptions 显示大小
     * @param imageView
     */
    public void loadEappIconWithSize(@Nullable final String iconUrl,
                                     @Nullable ResizeOptions mResizeOptions,
                                     @Nullable SimpleDraweeView imageView) {
        // Unlike the other app-icon loaders, a null size is passed through unchanged, so the icon
        // is decoded at full size.
        if (shouldSkipLoad(imageView, "E" + iconUrl)) {
            return;
        }

        loadImageWithPlaceholders(iconUrl, R.drawable.eapp_default_2,
                0, R.drawable.eapp_default_2,
                mResizeOptions, imageView);
    }

    /**
     * Square px_48 size, cached after the first read.
     */
    private ResizeOptions getLargeSize(@NonNull Resources resources) {
        if (largeSize == null) {
            int size = resources.getDimensionPixelSize(R.dimen.px_48);
            largeSize = new ResizeOptions(size, size);
        }
        return largeSize;
    }

    /**
     *  加载应用图标，默认大小
     *
     * @param iconUrl
     * @param imageView
     */
    public void loadEappIconDefault(@Nullable final String iconUrl,
                                    @Nullable SimpleDraweeView imageView) {
        // Same as loadEappIcon but decoded at the hw_1 default size.
        if (shouldSkipLoad(imageView, "E" + iconUrl)) {
            return;
        }

        loadImageWithPlaceholders(iconUrl, R.drawable.eapp_default_2,
                0, R.drawable.eapp_default_2,
                getDefaultSize(imageView.getResources()),
                imageView);
    }

    /**
     * 加载在线联系人头像
     *
     * @param iconUrl
     * @param imageView
     */
    public void loadOnlineHeadIcon(@Nullable final String iconUrl, @Nullable SimpleDraweeView imageView) {
        // Uses the "E" prefix, the same as the app-icon loaders, so the same URL on one view is
        // treated as already loaded by either.
        if (shouldSkipLoad(imageView, "E" + iconUrl)) {
            return;
        }

        loadImageWithPlaceholders(iconUrl, R.drawable.default_headicon_online,
                0, R.drawable.default_headicon_online,
                getDefaultSize(imageView.getResources()),
                imageView);
    }

    /**
     * 加载群会议头像
     *
     * @param imageView
     */
    public void loadMeetingHead(@Nullable SimpleDraweeView imageView) {
        // The constant tag "M" means a view asked for the meeting head twice loads it only once.
        if (shouldSkipLoad(imageView, "M")) {
            return;
        }

        loadImageWithPlaceholders(null, R.drawable.meeting_head,
                0, R.drawable.meeting_head,
                getDefaultSize(imageView.getResources()),
                imageView);
    }

    /**
     * 加载联系人头像，通过ContactNamePostprocessor绘制名字
     *
     * @param imageView
     * @param name
     * @param defDrawableId 原始底板图片
     */
    public void loadContactAvatar(@Nullable SimpleDraweeView imageView, @NonNull String name, @DrawableRes int defDrawableId) {
        // Delegates with a null size, which becomes the default size.
        loadContactAvatarInternal(imageView, name, defDrawableId, null);
    }

    public void loadContactAvatarInternal(@Nullable SimpleDraweeView imageView, @NonNull String name, @DrawableRes int defDrawableId,
                                          @Nullable ResizeOptions mResizeOptions) {
        // Tag is "C" plus the name, so changing the name on the same view forces a redraw.
        if (shouldSkipLoad(imageView, "C" + name)) {
            return;
        }

        // The source is always the given drawable. The postprocessor writes the name onto the
        // decoded bitmap, and its cache key keeps results for different names apart.
        imageView.setImageRequest(
                ImageRequestBuilder.newBuilderWithResourceId(defDrawableId)
                        .setResizeOptions(mResizeOptions == null ? getDefaultSize(imageView.getResources()) : mResizeOptions)
                        .setPostprocessor(new ContactNamePostprocessor(name))
                        .build());

        // Sets only the failure image and, when none is set, circle rounding.
        setPlaceholders(imageView, 0, R.drawable.ic_default_headicon2);
    }

    /**
     * 加载录音头像
     *
     * @param imageView
     * @param id
     */
    public void loadRecordAvatar(@Nullable SimpleDraweeView imageView, long id) {
        // Delegates with a null size, which becomes the default size.
        loadRecordAvatarWithSize(imageView, id, null);
    }

    /** The avatar of a call with several members: the first member's avatar. */
    public void loadMultiAvatar(@Nullable SimpleDraweeView imageView, @Nullable java.util.List<String> avatars) {
        // A null or empty list gives a null URI, which loadUserImage turns into the online default
        // drawable.
        String first = avatars == null || avatars.isEmpty() ? null : avatars.get(0);
        loadUserImage(first, R.drawable.default_headicon_online, null, imageView);
    }

    public void loadRecordAvatarWithSize(@Nullable SimpleDraweeView imageView, long id,
                                         @Nullable ResizeOptions mResizeOptions) {
        // Tag is "C" plus the numeric id, e.g. "C1024".
        if (shouldSkipLoad(imageView, "C" + id)) {
            return;
        }

        // The background drawable is picked from the id's last decimal digit; see
        // getDefaultHeadIconRes.
        Uri defUri = UriUtil.getUriForResourceId(getDefaultHeadIconRes(Long.toString(id)));
        // The shared 123x123 record overlay, centered on the background by TopicPostprocessor.
        Bitmap bitmap = getRecordBitmap(imageView.getResources());
        imageView.setImageRequest(
                ImageRequestBuilder.newBuilderWithSource(defUri)
                        .setResizeOptions(mResizeOptions == null ? getDefaultSize(imageView.getResources()) : mResizeOptions)
                        .setRotationOptions(RotationOptions.autoRotate())
                        .setPostprocessor(new TopicPostprocessor(bitmap, "Record"))
                        .build());

        // Zero ids leave placeholder and failure images untouched. Only circle rounding is added,
        // when none exists.
        setPlaceholders(imageView, 0, 0);
    }

    /**
     * Decodes once and rescales to 123x123 when the decoded width differs. A recycled bitmap is
     * decoded again on the next call.
     */
    private Bitmap getRecordBitmap(@NonNull Resources resources) {
        if (recordBitmap == null || recordBitmap.isRecycled()) {
            recordBitmap = BitmapFactory.decodeResource(resources, R.drawable.voip_record_friends);
            if (recordBitmap != null && recordBitmap.getWidth() != 123) {
                recordBitmap = Bitmap.createScaledBitmap(recordBitmap, 123, 123, true);
            }
        }
        return recordBitmap;
    }

    /**
     * Loads a file from the app's assets. When the view wraps its content, largeSize fixes the
     * image's shorter side.
     */
    public void loadAssetImage(String imgName, ResizeOptions mResizeOptions,
                                 SimpleDraweeView imageView, final int largeSize) {
        if (shouldSkipLoad(imageView, "A" + imgName)) {
            return;
        }

        ImageRequest request = ImageRequestBuilder.newBuilderWithSource(Uri.parse("asset:///" + imgName))
                .setResizeOptions(mResizeOptions)
                .build();

        PipelineDraweeControllerBuilder builder =
                Fresco.newDraweeControllerBuilder()
                        .setOldController(imageView.getController())
                        .setImageRequest(request)
                        .setAutoPlayAnimations(true);

        builder.setControllerListener(new BaseControllerListener<com.facebook.imagepipeline.image.ImageInfo>() {
            @Override
            public void onFinalImageSet(String id, @Nullable com.facebook.imagepipeline.image.ImageInfo imageInfo, @Nullable Animatable animatable) {
                super.onFinalImageSet(id, imageInfo, animatable);

                if (imageInfo != null) {
                    ViewGroup.LayoutParams params = imageView.getLayoutParams();
                    // Only wrap_content views are resized. Example with largeSize 200: a 400x200
                    // image becomes 400x200 and a 100x300 image becomes 200x600.
                    if(params.width == ViewGroup.LayoutParams.WRAP_CONTENT || params.height == ViewGroup.LayoutParams.WRAP_CONTENT) {
                        int width = imageInfo.getWidth();
                        int height = imageInfo.getHeight();

                        if (width >= height) {
                            params.width = (int) ((float) width / height * largeSize);
                            params.height = largeSize;
                        } else {
                            params.width = largeSize;
                            params.height = (int) ((float) height / width * largeSize);
                        }

                        imageView.setLayoutParams(params);
                    }
                }
            }
        });
        imageView.setController(builder.build());
        // The sticker default is set only as the failure image. It does not replace any
        // placeholder.
        imageView.getHierarchy().setFailureImage(R.drawable.chat_item_sticker_default);
    }

    /**
     * 加载文件图标
     *
     * @param imageView
     * @param name
     * @param url
     * @param defDrawableId
     * @param overrideSize
     */
    public void loadFileImage(@Nullable SimpleDraweeView imageView, @NonNull String name, @Nullable String url,
                              @DrawableRes int defDrawableId, @Nullable ResizeOptions overrideSize) {
        // Tag is "F" plus the name, so a changed URL under the same name is skipped.
        if (shouldSkipLoad(imageView, "F" + name)) {
            return;
        }

        // An empty URL falls back to the default drawable as the source.
        imageView.setImageRequest(
                (TextUtils.isEmpty(url) ? ImageRequestBuilder.newBuilderWithResourceId(defDrawableId)
                        : ImageRequestBuilder.newBuilderWithSource(Uri.parse(url)))
                        .setResizeOptions(overrideSize)
                        .build());

        // The default drawable also becomes the failure image, and px_8 rounding is added when
        // none is set.
        setRoundedPlaceholders(imageView, 0, defDrawableId);
    }

    /**
     * The small variant uses a px_60 icon with text offset by px_9 and px_3 and a px_12 text size.
     */
    public void loadFileIconSmall(@Nullable SimpleDraweeView imageView, @NonNull String text, @DrawableRes int defDrawableId) {
        loadFileIcon(imageView, text, defDrawableId, R.dimen.px_60, R.dimen.px_9, R.dimen.px_3, R.dimen.px_12);
    }

    /**
     * The large variant uses a px_111 icon with text offset by px_18 and px_6 and an f_2 text
     * size.
     */
    public void loadFileIconLarge(@Nullable SimpleDraweeView imageView, @NonNull String text, @DrawableRes int defDrawableId) {
        loadFileIcon(imageView, text, defDrawableId, R.dimen.px_111, R.dimen.px_18, R.dimen.px_6, R.dimen.f_2);
    }

    private void loadFileIcon(@Nullable SimpleDraweeView imageView, @NonNull String text, @DrawableRes final int defDrawableId,
                              @DimenRes int sizeRes, @DimenRes int textXRes, @DimenRes int textYRes, @DimenRes int textSizeRes) {
        if (shouldSkipLoad(imageView, "F" + text)) {
            return;
        }

        String fileText = "";
        // The five listed file-type drawables get no text. Any other drawable gets up to four
        // lowercased characters of the text, e.g. "PDFX1" becomes "pdfx".
        switch (defDrawableId) {
            case R.drawable.icon_file_non :
            case R.drawable.icon_file_word :
            case R.drawable.icon_file_excel :
            case R.drawable.icon_file_ppt :
            case R.drawable.icon_file_txt :
                break;
            default:
                if (text.length() > 4) {
                    fileText = text.toLowerCase().substring(0, 4);
                } else {
                    fileText = text.toLowerCase();
                }
                break;
        }

        // Forces the view to a square of the chosen size before the request is set.
        int size = imageView.getResources().getDimensionPixelSize(sizeRes);

        ViewGroup.LayoutParams params = imageView.getLayoutParams();
        params.width = size;
        params.height = size;
        imageView.setLayoutParams(params);

        // A new ResizeOptions per call, since size depends on the dimension resource passed.
        ResizeOptions mResizeOptions = new ResizeOptions(size, size);

        final String finalFileText = fileText;
        imageView.setImageRequest(
                ImageRequestBuilder.newBuilderWithResourceId(defDrawableId)
                        .setResizeOptions(mResizeOptions)
                        .setPostprocessor(new BasePostprocessor() {
                            // Built lazily in getPostprocessorCacheKey, then reused for this
                            // request.
                            private CacheKey cacheKey;

                            @Override
                            public void process(Bitmap bitmap) {
                                super.process(bitmap);

                                // Empty text leaves the decoded drawable unchanged.
                                if (!TextUtils.isEmpty(finalFileText)) {

                                    int x = imageView.getResources().getDimensionPixelOffset(textXRes);
                                    int y = imageView.getResources().getDimensionPixelOffset(textYRes);
                                    int textSize = imageView.getResources().getDimensionPixelSize(textSizeRes);

                                    Canvas canvas = new Canvas(bitmap);
                                    Paint paint = new Paint();

                                    paint.setColor(Color.WHITE); //设置画笔颜色
                                    paint.setAntiAlias(true);//设置画笔的锯齿效果
                                    paint.setFilterBitmap(true);
                                    paint.setTextSize(textSize); //设置字体大小

                                    // Ascent is negative, so this places the top of the text at y
                                    // rather than its baseline.
                                    float posY = y - paint.getFontMetrics().ascent;

                                    canvas.drawText(finalFileText, x, posY, paint);
                                }
                            }

                            @Override
                            public CacheKey getPostprocessorCacheKey() {
                                // The key combines drawable id and text, e.g. an id with "pdf" and
                                // the same id with "zip" get separate cached results.
                                if (cacheKey == null) {
                                    cacheKey = new SimpleCacheKey ("Hi_File"
                                                + defDrawableId + finalFileText);
                                }
                                return cacheKey;
                            }
                        })
                        .build());

        // Zero ids leave images untouched; only px_8 rounding is added when none is set.
        setRoundedPlaceholders(imageView, 0, 0);
    }

    /**
     * 加载本地图片
     *
     * @param imagePath
     * @param imageView
     */
    public void loadLargeLocalImage(@Nullable final String imagePath, @Nullable SimpleDraweeView imageView) {
        if (shouldSkipLoad(imageView, "L" + imagePath)) {
            return;
        }

        // A square px_90 size for the local image.
        int size = imageView.getResources().getDimensionPixelSize(R.dimen.px_90);
        loadRoundedImage(imagePath, 0, 0, 0,
                new ResizeOptions(size, size),
                imageView);
    }

    /**
     * 加载media缩略图
     *
     * @param mediaId
     * @param imageView
     */
    public void loadMediaThumb(long mediaId,
                               @Nullable ResizeOptions mResizeOptions,
                               @Nullable SimpleDraweeView imageView) {
        if (shouldSkipLoad(imageView, "P" + mediaId)) {
            return;
        }

        // The item id is appended to the external video content URI, so the thumbnail comes from
        // the media store.
        loadContentUri(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, mediaId, mResizeOptions, imageView);
        // no_media serves as both placeholder and failure image.
        setHierarchyImages(imageView, R.drawable.no_media,  R.drawable.no_media);
    }

    /**
     * Builds the item URI with ContentUris and auto-rotates by EXIF orientation.
     */
    private void loadContentUri(@NonNull Uri contentUri, long itemId,
                                @Nullable ResizeOptions mResizeOptions,
                                @NonNull SimpleDraweeView imageView) {
        // use content URI for a specific item to let Fresco decode it
        imageView.setImageRequest(
                ImageRequestBuilder.newBuilderWithSource(ContentUris.withAppendedId(contentUri, itemId))
                        .setResizeOptions(mResizeOptions)
                        .setRotationOptions(RotationOptions.autoRotate())
                        .build());
    }

    /**
     * 加载本地文件
     *
     * @param url
     * @param size
     * @param imageView
     */
    public void loadLocalFile(String url,
                              ResizeOptions size,
                              SimpleDraweeView imageView) {
        // An empty path shows the no_media drawable instead of clearing the view.
        if (shouldSkipLoad(imageView, "L" + url)) {
            return;
        }

        final Uri uri;
        if (!TextUtils.isEmpty(url)) {
            uri = UriUtil.getUriForFile(new File(url));
        } else {
            uri = UriUtil.getUriForResourceId(R.drawable.no_media);
        }

        ImageRequest imageRequest = ImageRequestBuilder.newBuilderWithSource(uri)
                .setResizeOptions(size)
                .setRotationOptions(RotationOptions.autoRotate())
                .build();

        // Auto-plays animations, so animated files play in place.
        imageView.setController(Fresco.newDraweeControllerBuilder()
                .setOldController(imageView.getController())
                .setImageRequest(imageRequest)
                .setAutoPlayAnimations(true)
                .build());

        imageView.getHierarchy().setFailureImage(R.drawable.no_media);
    }

    public void loadCardImage(String url,
                              @Nullable ResizeOptions mResizeOptions,
                              @Nullable SimpleDraweeView imageView) {
        // default_app_info is both the empty-URL source and the failure image.
        if (shouldSkipLoad(imageView, "C" + url)) {
            return;
        }

        loadImageWithHierarchy(url, R.drawable.default_app_info, 0,  R.drawable.default_app_info,
                mResizeOptions, imageView);
    }

    public void loadMediaIcon(@Nullable String url,
                              @Nullable ResizeOptions mResizeOptions,
                              @Nullable SimpleDraweeView imageView) {
        // No default source and no failure image: an empty URL clears the view's request.
        if (shouldSkipLoad(imageView, "M" + url)) {
            return;
        }

        loadImageWithHierarchy(url, 0, 0, 0, mResizeOptions, imageView);
    }

    public void loadMedalIcon(@Nullable String url, @Nullable SimpleDraweeView imageView) {
        if (shouldSkipLoad(imageView, "M" + url)) {
            return;
        }

        // Square px_45 size, read on each call.
        int size = imageView.getResources().getDimensionPixelSize(R.dimen.px_45);
        loadImageWithHierarchy(url, R.drawable.medals_default, 0, R.drawable.medals_default,
                new ResizeOptions(size, size),
                imageView);
    }

    public void loadNoteImage(@Nullable String url, @Nullable SimpleDraweeView imageView) {
        if (shouldSkipLoad(imageView, "N" + url)) {
            return;
        }

        // Square note_list_image_width size, with px_8 rounding added when none is set.
        int size = imageView.getResources().getDimensionPixelSize(R.dimen.note_list_image_width);
        loadRoundedImage(url, R.drawable.chat_item_thumbnail_default, 0, R.drawable.chat_item_thumbnail_default,
                new ResizeOptions(size, size),
                imageView);

    }

    public void loadNoteFile(File file, @Nullable SimpleDraweeView imageView) {
        // A null file gives the tag "Nnull".
        if (shouldSkipLoad(imageView, "N" + (file != null ? file.getName() : null))) {
            return;
        }

        ImageRequestBuilder request;
        // A missing file falls back to the thumbnail default drawable.
        if (file != null) {
            request = ImageRequestBuilder.newBuilderWithSource(UriUtil.getUriForFile(file));
        } else {
            request = ImageRequestBuilder.newBuilderWithResourceId(R.drawable.chat_item_thumbnail_default);
        }

        if (request != null) {
            int size = imageView.getResources().getDimensionPixelSize(R.dimen.note_list_image_width);
            imageView.setImageRequest(request.setResizeOptions(new ResizeOptions(size, size)).build());
        } else {
            imageView.setImageRequest(null);
        }

        GenericDraweeHierarchy hierarchy = imageView.getHierarchy();
        hierarchy.setFailureImage( R.drawable.chat_item_thumbnail_default);
        if(hierarchy.getRoundingParams() == null) {
            // The 5.0F radius is in pixels, not a dimension resource.
            hierarchy.setRoundingParams(RoundingParams.fromCornersRadius(5.0F));
        }
    }

    /**
     * Square px_25 size, cached after the first read.
     */
    private ResizeOptions getThumbSize(@NonNull Resources resources) {
        if (thumbSize == null) {
            int size = resources.getDimensionPixelSize(R.dimen.px_25);
            thumbSize = new ResizeOptions(size, size);
        }
        return thumbSize;
    }

    /**
     * Tag prefix "A" is also used by loadAssetImage.
     */
    public void loadEappThumb(@Nullable String url, @Nullable SimpleDraweeView imageView) {
        if (shouldSkipLoad(imageView, "A" + url)) {
            return;
        }

        loadRoundedImage(url, R.drawable.eapp_default, 0, R.drawable.eapp_default,
                getThumbSize(imageView.getResources()),
                imageView);
    }

    /**
     * A non-square size: share_thumb_width by share_thumb_height.
     */
    private ResizeOptions getShareThumbSize(@NonNull Resources resources) {
        if (shareThumbSize == null) {
            int width = resources.getDimensionPixelSize(R.dimen.share_thumb_width);
            int height = resources.getDimensionPixelSize(R.dimen.share_thumb_height);
            shareThumbSize = new ResizeOptions(width, height);
        }
        return shareThumbSize;
    }

    public void loadShareThumb(@Nullable String url, @Nullable SimpleDraweeView imageView) {
        if (shouldSkipLoad(imageView, "S" + url)) {
            return;
        }

        loadRoundedImage(url, R.drawable.eapp_default, 0, R.drawable.eapp_default,
                getShareThumbSize(imageView.getResources()),
                imageView);
    }

    /**
     * Loads into a zoomable view. An empty URI shows the black background.
     */
    public void loadPhoto(@Nullable String imageUri , ResizeOptions mResizeOptions,
                          @Nullable PhotoDraweeView photoView) {
        if (shouldSkipLoad(photoView, "P" + imageUri)) {
            return;
        }

        ImageRequest request = (!TextUtils.isEmpty(imageUri) ? ImageRequestBuilder.newBuilderWithSource(Uri.parse(imageUri))
                : ImageRequestBuilder.newBuilderWithResourceId(R.drawable.black_bg))
                .setResizeOptions(mResizeOptions)
                .build();

        PipelineDraweeControllerBuilder builder =
                Fresco.newDraweeControllerBuilder()
                        .setOldController(photoView.getController())
                        .setImageRequest(request);

        builder.setControllerListener(new BaseControllerListener<com.facebook.imagepipeline.image.ImageInfo>() {
            @Override
            public void onFinalImageSet(String id, @Nullable com.facebook.imagepipeline.image.ImageInfo imageInfo, @Nullable Animatable animatable) {
                super.onFinalImageSet(id, imageInfo, animatable);
                if (imageInfo != null) {
                    // Tells the zoomable view the decoded width and height so its scale limits fit
                    // the image.
                    photoView.update( imageInfo.getWidth(), imageInfo.getHeight());
                }
            }
        });

        photoView.setController(builder.build());
        // The progress drawable is set with scale type CENTER_INSIDE, which applyRequest later tests
        // for.
        photoView.getHierarchy().setProgressBarImage(R.drawable.progressbar_anim, ScalingUtils.ScaleType.CENTER_INSIDE);
    }

    /**
     * Expression default used as both the empty-URL source and the failure image, with px_8
     * rounding.
     */
    public void loadExpressionIcon(@Nullable String url,
                                   @Nullable ResizeOptions mResizeOptions,
                                   @Nullable SimpleDraweeView imageView) {
        if (shouldSkipLoad(imageView, "E" + url)) {
            return;
        }

        loadRoundedImage(url, R.drawable.expression_default_head_icon, 0, R.drawable.expression_default_head_icon,
                mResizeOptions, imageView);
    }

    /**
     * Downloads only to Fresco's disk cache, then reports the cached file through the callback.
     */
    public void downloadFile(final String url, @Nullable ResizeOptions mResizeOptions,
                             @Nullable final FileDownloadCallback callback) {

        ImageRequest request = ImageRequestBuilder.newBuilderWithSource(Uri.parse(url))
                .setResizeOptions(mResizeOptions)
                .build();

        // With CallerThreadExecutor, the callbacks run on whatever thread the pipeline delivers
        // on, so they may run off the main thread.
        Fresco.getImagePipeline().prefetchToDiskCache(request, this, Priority.MEDIUM).subscribe(new BaseDataSubscriber<Void>() {

            @Override
            protected void onNewResultImpl(DataSource<Void> dataSource) {
                // After the prefetch, the cached file is found by cache key. A missing file is
                // reported as a failure, not a success.
                File file = resolveLocalFile(null, url);
                if (callback != null) {
                    if (file != null && file.exists()) {
                        callback.onSuccessFile(file);
                    } else {
                        callback.onFail();
                    }
                }
            }

            @Override
            protected void onFailureImpl(DataSource<Void> dataSource) {
                if (callback != null) {
                    callback.onFail();
                }
            }

            // Passes through the pipeline's progress, a float from 0 to 1, and whether the data
            // source has finished.
            @Override
            public void onProgressUpdate(DataSource<Void> dataSource) {
                boolean isFinished = dataSource.isFinished();
                float progress = dataSource.getProgress();
                if (callback != null) {
                    callback.onProgressChanged(isFinished, progress);
                }
            }
        }, com.facebook.common.executors.CallerThreadExecutor.getInstance());
    }

    /**
     * Drops the image at this uri from the memory and disk caches, so its next load reads the
     * source again.
     */
    public void prefetchImage(Uri contentUri) {
        Fresco.getImagePipeline().evictFromCache(contentUri);
    }

    /**
     * Picks a source by type, then decodes synchronously at the default size. Type 2 (group) and
     * type 6 (topic) draw onto an id-based default drawable; type 7 reads name as a URI; any other
     * type uses a head icon file or the online default.
     */
    public Bitmap fetchBitmap(@NonNull Context context, String name, int type, long id, String groupName) {
        Uri imageUri;
        File thumbFile;
        switch (type) {
            // Types 2 and 6 look for the file in the head icon directory. When it is missing, the
            // default drawable is chosen from the id's last digit.
            case 2:
            case 6:
                if (!TextUtils.isEmpty(name)) {
                    thumbFile = new File(getDirForType(4), name);
                } else {
                    thumbFile = null;
                }
                if (thumbFile != null && thumbFile.exists()) {
                    imageUri = UriUtil.getUriForFile(thumbFile);
                } else {
                    imageUri = UriUtil.getUriForResourceId(getDefaultHeadIconRes(Long.toString(id)));
                }
                break;
            // The name is taken as a URI. An unparsable name makes imageUri null, and the method
            // returns null.
            case 7:
                imageUri = UriUtil.parseUriOrNull(name);
                break;
            // Also uses the head icon directory, but with one fixed online default instead of the
            // digit-based one.
            default:
                if (!TextUtils.isEmpty(name)) {
                    thumbFile = new File(getDirForType(4), name);
                } else {
                    thumbFile = null;
                }
                if (thumbFile != null && thumbFile.exists()) {
                    imageUri = UriUtil.getUriForFile(thumbFile);
                } else {
                    imageUri = UriUtil.getUriForResourceId(R.drawable.default_headicon_online);
                }
                break;
        }

        Bitmap bitmap = null;
        if (imageUri != null) {
            ImageRequestBuilder request = ImageRequestBuilder.newBuilderWithSource(imageUri);
            // Local files decode as a static image and are auto-rotated by EXIF orientation.
            if ("file".equals(imageUri.getScheme())) {
                request.setImageDecodeOptions(ImageDecodeOptions.newBuilder().setForceStaticImage(true).build())
                        .setRotationOptions(RotationOptions.autoRotate());
            } else if ("res".equals(imageUri.getScheme())) {
                // Only resource sources get a postprocessor: group letters for type 2 and the
                // topic overlay for type 6.
                switch (type) {
                    case 2 :
                        request.setPostprocessor(new GroupNamePostprocessor(groupName));
                        break;
                    case 6 :
                        Bitmap bitmapRes = getTopicBitmap(context.getResources());
                        request.setPostprocessor(new TopicPostprocessor(bitmapRes, "Topic"));
                        break;
                }
            }
            // Blocks only as far as fetchBitmapSync does.
            bitmap = fetchBitmapSync(request.setResizeOptions(getDefaultSize(context.getResources())).build());
        }
        return bitmap;
    }

    /**
     * Reads the data source's result once, without subscribing. If no result is ready, the method
     * returns null.
     */
    private Bitmap fetchBitmapSync(ImageRequest imageRequest) {
        final DataSource<CloseableReference<com.facebook.imagepipeline.image.CloseableImage>>
                dataSource = Fresco.getImagePipeline().fetchDecodedImage(imageRequest, this);

        Bitmap bitmap = null;
        try {

            CloseableReference<com.facebook.imagepipeline.image.CloseableImage>
                    result = dataSource.getResult();
            // The result reference is closed in finally even when an unexpected image type leaves
            // the bitmap null.
            if (result != null) {
                try {
                    // Find the bitmap behind the result
                    com.facebook.imagepipeline.image.CloseableImage image = result.get();
                    // Static images give their bitmap directly. Animated ones give a preview
                    // frame; any other image type gives null.
                    if (image instanceof com.facebook.imagepipeline.image.CloseableStaticBitmap) {
                        bitmap = ((com.facebook.imagepipeline.image.CloseableStaticBitmap) image).getUnderlyingBitmap();
                    } else if (image instanceof com.facebook.imagepipeline.image.CloseableAnimatedImage) {
                        // An animated result yields its preview bitmap.
                        CloseableReference<Bitmap> preview = ((com.facebook.imagepipeline.image.CloseableAnimatedImage) image).getImageResult().getPreviewBitmap();
                        bitmap = preview != null ? preview.get() : null;
                        // The preview reference is closed right after its bitmap is read.
                        CloseableReference.closeSafely(preview);
                    }
                } finally {
                    CloseableReference.closeSafely(result);
                }
            }
        } finally {
            // The data source is always closed, whether or not a result was read.
            dataSource.close();
        }
        return bitmap;
    }

    /**
     * Wraps the synchronously fetched bitmap. Null or recycled bitmaps give a null drawable.
     */
    Drawable toDrawable(ImageRequest imageRequest) {
        Bitmap bitmap = fetchBitmapSync(imageRequest);
        return (bitmap != null && !bitmap.isRecycled()) ? new BitmapDrawable(bitmap) : null;
    }

    /**
     * Local schemes go through FileUtil to a file path. http and https are looked up in the two
     * disk caches. Any other scheme, or an unparsable URI, returns null.
     */
    public File resolveLocalFile(Context context, String uri) {
        File cacheFile = null;

        final Uri imageUri = UriUtil.parseUriOrNull(uri);
        String scheme = UriUtil.getSchemeOrNull(imageUri);
        // Content, file and android.resource URIs resolve to a path. An empty path returns null.
        if ("content".equals(scheme) || "file".equals(scheme) || "android.resource".equals(scheme)) {
            uri = FileUtil.getPathFromUri(context, imageUri);
            if (!TextUtils.isEmpty(uri)) {
                cacheFile = new File(uri);
            }
        } else if ("http".equals(scheme) || "https".equals(scheme)) {
            // The request is only used to compute the encoded cache key; nothing is fetched here.
            ImageRequest imageRequest = ImageRequest.fromUri(uri);
            if (imageRequest != null) {
                // Uses the same DefaultCacheKeyFactory the pipeline was configured with in initPipeline,
                // so the key matches the one used when the entry was written.
                CacheKey cacheKey =
                        com.facebook.imagepipeline.cache.DefaultCacheKeyFactory.getInstance().getEncodedCacheKey(imageRequest, this);

                // The main disk cache is checked before the small-image one, and the first hit
                // wins.
                if (ImagePipelineFactory.getInstance().getMainFileCache().hasKey(cacheKey)) {
                    cacheFile = ((com.facebook.binaryresource.FileBinaryResource)
                            ImagePipelineFactory.getInstance().getMainFileCache().getResource(cacheKey)).getFile();
                } else if (ImagePipelineFactory.getInstance().getSmallImageFileCache().hasKey(cacheKey)) {
                    cacheFile = ((com.facebook.binaryresource.FileBinaryResource)
                            ImagePipelineFactory.getInstance().getSmallImageFileCache().getResource(cacheKey)).getFile();
                }
            }
        }
        return cacheFile;
    }

    /**
     * 按类型预先下载图片
     *
     * @param type
     * @param name
     * @param id
     */
    public void loadGroupResource(int type, String name, long id) {
        // A null task makes ImageResponseHandler ignore all results, so this downloads without
        // updating any view.
        dispatchDownload(type, name, id, new ImageResponseHandler(null));
    }

    /**
     * An empty name gives null, which startLoad and applyRequest treat as "no file".
     */
    private File buildFile(@NonNull String dirPath, @Nullable String imageName) {
        return TextUtils.isEmpty(imageName) ? null : new File(dirPath, imageName);
    }

    /**
     * 异步接口，会根据type调用异步下载接口，用来从网络下载图片
     *
     * @param type 下载类型
     * @param name 图标名称
     * @param id 用户或群组的id
     * @param listener 下载结果回调
     */
    private void dispatchDownload(int type, String name, long id, ImageResponseCallback listener) {
        // Types 7 and any unlisted type start no download, so grid originals load only from disk
        // or defaults.
        switch (type) {
            case 3:
                ImageCacheManager.getInstance().downloadLocalThumb(new ImageRequest2(name, true, type, id), listener);
                break;
            case 4:
                // The type is written as the literal 4, which equals the case value.
                ImageCacheManager.getInstance().downloadHeadIcon(new ImageRequest2(name, true, 4, id), listener);
                break;
            case 5:
                ImageCacheManager.getInstance().downloadThumbnail(new ImageRequest2(name, true, type, id), listener);
                break;
            // 6、9：表情
            case 6:
            case 9:
                ImageCacheManager.getInstance().downloadSticker(new ImageRequest2(name, true, type, id), listener);
                break;
            case 8:
                ImageCacheManager.getInstance().downloadImage(new ImageRequest2(name, true, type, id), listener);
                break;
            case 10:
                StickerLogic.getInstance().downloadSticker(name, listener);
                break;
            default:
                break;
        }
    }

    /**
     * Maps a load type to its storage directory. Types 6 and 9 share the sticker directory, 7 and
     * 10 the grid sticker directory, and unknown types fall back to the image cache directory.
     */
    @NonNull
    private String getDirForType(int type) {
        String dirPath;
        switch (type) {
            case 1:
                dirPath = Constant.PICTURE_DIR;
                break;
            case 3:
                dirPath = Constant.LOCAL_IMAGE_DIR;
                break;
            case 4:
                dirPath = Constant.HEAD_ICON_DIR;
                break;
            case 5:
                dirPath = Constant.THUMBNAIL_DIR;
                break;
            case 6:
            case 9:
                dirPath = Constant.STICKER_DIR;
                break;
            case 7:
            case 10:
                dirPath = Constant.GRID_STICKER_DIR;
                break;
            case 8:
                dirPath = Constant.MISC_IMAGE_DIR;
                break;
            default:
                dirPath = Constant.IMAGE_CACHE_DIR;
                break;
        }
        return dirPath;
    }

    /**
     * Shared path for cached-file loads. It shows what is on disk at once, downloads the file when
     * it is missing and allowed, and then applies the rounding chosen by placeholderMode.
     */
    private void startLoad(@NonNull String cachePath, @Nullable String imageName, @Nullable String thumbPath, @Nullable String thumbName,
                           int type, long id, @Nullable String tagHere, @DrawableRes int defDrawableId,
                           @Nullable ResizeOptions overrideSize, int placeholderMode,
                           @NonNull SimpleDraweeView imageView, @Nullable LoadCallback loadCallback, boolean createImageFile) {
        // The main file is dir plus name. It is null when the name is empty, so nothing is
        // downloaded.
        File cacheFile = buildFile(cachePath, imageName);
        // Optional fallback shown while the main file is missing, e.g. the picture-directory file
        // for a thumbnail.
        File fallbackFile = thumbPath != null ? buildFile(thumbPath, thumbName) : null;

        // The last argument is the load type. ImageLoadTask stores it as placeholderMode and uses
        // it to pick the wrap_content sizing listener.
        ImageLoadTask loadTask = new ImageLoadTask(cacheFile, fallbackFile,
                overrideSize, defDrawableId,
                imageView, loadCallback, type);

        // Types 3, 5, 6 and 9 get enableAutoPlay, which is used as setAutoPlayAnimations() on the controller. Type 4
        // gets progressive decoding. All other types leave both off.
        switch (type) {
            case 3:
            case 5:
            case 6:
            case 9:
                loadTask.enableAutoPlay();
                break;
            case 4:
                loadTask.enableProgressive();
                break;
        }

        // The first refresh runs before setHandler. On the main thread it applies the request at
        // once; off the main thread it does nothing, because no handler is set yet.
        loadTask.refresh();

        // The download is dispatched only when the main file is missing and the caller allows it.
        // Otherwise the file, fallback or default stays as shown.
        if (cacheFile != null && !cacheFile.exists() && createImageFile) {
            // The handler is created only on the main thread, so it is bound to the main looper.
            // Loads started on other threads get no later refresh.
            if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
                loadTask.setHandler(new Handler(), tagHere);
            }

            // Results come back through ImageResponseHandler into this task's onLoadResult and
            // refresh.
            dispatchDownload(type, imageName, id, new ImageResponseHandler(loadTask));
        }

        // Mode 1 rounds corners by px_8, mode 2 uses RoundingParams.asCircle(), and any other value
        // only sets the failure image. Rounding is applied only when the hierarchy has none yet.
        switch (placeholderMode) {
            case 1 :
                setRoundedPlaceholders(imageView, 0, defDrawableId);
                break;
            case 2:
                setPlaceholders(imageView, 0, defDrawableId);
                break;
            default:
                setHierarchyImages(imageView, 0, defDrawableId);
                break;
        }
    }

    /**
     * Returns true only when the view already holds the same non-empty tag. Otherwise it stores
     * the new tag and returns false; for example, tag "Ux" then "Uy" stores "Uy" and returns
     * false.
     */
    private boolean checkAndSetTag(@NonNull SimpleDraweeView imageView, @Nullable String tagNow) {
        String tagOld = (String) imageView.getTag();
        boolean same = false;

        if (TextUtils.isEmpty(tagOld) || !tagOld.equals(tagNow)) {
            imageView.setTag(tagNow);
        } else {
            same = true;
        }
        return same;
    }

    /**
     * Read-only check used by posted callbacks to see whether the view still shows the same item.
     */
    boolean isTagEqual(@NonNull SimpleDraweeView imageView, @Nullable String tagNow) {
        String tagOld = (String) imageView.getTag();
        return !TextUtils.isEmpty(tagOld) && tagOld.equals(tagNow);
    }

    /**
     *  加载群组头像
     *
     * @param avatar
     * @param topicName
     * @param topicId
     * @param imageView
     */
    public void loadGroupAvatar(@Nullable String avatar, @Nullable String topicName, long topicId, @Nullable SimpleDraweeView imageView) {
        // Delegates with a null size, which becomes the default size.
        loadGroupAvatarWithSize(avatar, topicName, topicId, null, imageView);
    }

    public void loadGroupAvatarWithSize(@Nullable String avatar, @Nullable String topicName, long topicId,
                                        @Nullable ResizeOptions mResizeOptions,
                                        @Nullable SimpleDraweeView imageView) {
        // The tag includes both id and avatar, e.g. "G42null" when there is no avatar. Either one
        // changing forces a reload.
        String groupTag = "G" + topicId + avatar;
        if (shouldSkipLoad(imageView, groupTag)) {
            return;
        }

        ResizeOptions itemSize =
                mResizeOptions != null ? mResizeOptions : getDefaultSize(imageView.getResources());

        // A non-empty avatar is a head icon file name loaded as type 4, with circle rounding (mode
        // 2).
        if (!TextUtils.isEmpty(avatar)) {
            startLoad(getDirForType(4), avatar, null, null,
                    4, topicId, groupTag, R.drawable.default_headicon_group, itemSize, 2,
                    imageView, null, true);
        } else {
            Uri defUri = UriUtil.getUriForResourceId(getDefaultHeadIconRes(Long.toString(topicId)));
            // Takes the first character of the trimmed name, e.g. "  Dev " gives "D". A null or
            // blank name gives "", which draws nothing.
            String name = (topicName == null || topicName.trim().length() == 0) ? "" : topicName.trim().substring(0, 1);
            // The background is chosen from the id's last digit, and the letter is drawn on top.
            imageView.setImageRequest(
                    ImageRequestBuilder.newBuilderWithSource(defUri)
                            .setResizeOptions(itemSize)
                            .setRotationOptions(RotationOptions.autoRotate())
                            .setPostprocessor(new GroupNamePostprocessor(name))
                            .build());

            setPlaceholders(imageView, 0, 0);
        }
    }

    /**
     * Draws a single white letter centered on the default group background. It is shared by
     * loadGroupAvatarWithSize and fetchBitmap type 2.
     */
    private class GroupNamePostprocessor extends BasePostprocessor {
        private CacheKey cacheKey;
        private final String mName;

        GroupNamePostprocessor(@Nullable String name) {
            mName = name;
        }

        @Override
        public void process(Bitmap bitmap) {
            super.process(bitmap);

            int bitmapWidth = bitmap.getWidth();
            int bitmapHeight = bitmap.getHeight();

            Canvas canvas = new Canvas(bitmap);

            Paint paint = new Paint();

            paint.setColor(Color.WHITE); //设置画笔颜色
            paint.setAntiAlias(true);//设置画笔的锯齿效果
            paint.setFilterBitmap(true);
            // The text is half the bitmap width, e.g. 50 px on a 100 px bitmap.
            paint.setTextSize(bitmapWidth / 2f); //设置字体大小

            float textWidth = paint.measureText(mName != null ? mName : "");
            float x = (bitmapWidth - textWidth) / 2f;

            Paint.FontMetrics fontMetrics = paint.getFontMetrics();
            // Since ascent is negative, this centers the text box vertically. Example: height 100,
            // ascent -46, descent 12 gives baseline (100 - 12 + 46) / 2 = 67.
            float end = (bitmapHeight - fontMetrics.descent - fontMetrics.ascent) / 2f;

            canvas.drawText(mName != null ? mName : "", x, end, paint);
        }

        @Nullable
        @Override
        public CacheKey getPostprocessorCacheKey() {
            if (cacheKey == null) {
                // One key per letter, so the pipeline, which combines this key with the source,
                // caches a separate bitmap for each letter.
                cacheKey = new SimpleCacheKey ("HI_GROUP " + mName);
            }
            return cacheKey;
        }
    }

    /**
     * Decodes once and rescales to 72x72 when the decoded width differs. A recycled bitmap is
     * decoded again on the next call.
     */
    private Bitmap getTopicBitmap(@NonNull Resources resources) {
        if (topicBitmap == null || topicBitmap.isRecycled()) {
            topicBitmap = BitmapFactory.decodeResource(resources, R.drawable.ic_default_headicon_topic);
            if (topicBitmap != null && topicBitmap.getWidth() != 72) {
                topicBitmap = Bitmap.createScaledBitmap(topicBitmap, 72, 72, true);
            }
        }
        return topicBitmap;
    }

    /**
     * Picks one of ten default avatars from the last character of the id string, e.g. "1234" gives
     * ic_default_headicon4. An empty string uses 0.
     */
    private int getDefaultHeadIconRes(@NonNull String topicId) {
        int i, size = topicId.length();
        // Long.toString always ends in a digit, so parseInt gets 0 to 9 here. Negative ids use
        // their last digit too.
        i = size > 0 ? Integer.parseInt(topicId.substring(size - 1)) : 0;
        @DrawableRes
        int defaultDrawableRes;
        switch (i) {
            case 0:
                defaultDrawableRes = R.drawable.ic_default_headicon0;
                break;
            case 1:
                defaultDrawableRes = R.drawable.ic_default_headicon1;
                break;
            case 2:
                defaultDrawableRes = R.drawable.ic_default_headicon2;
                break;
            case 3:
                defaultDrawableRes = R.drawable.ic_default_headicon3;
                break;
            case 4:
                defaultDrawableRes = R.drawable.ic_default_headicon4;
                break;
            case 5:
                defaultDrawableRes = R.drawable.ic_default_headicon5;
                break;
            case 6:
                defaultDrawableRes = R.drawable.ic_default_headicon6;
                break;
            case 7:
                defaultDrawableRes = R.drawable.ic_default_headicon7;
                break;
            case 8:
                defaultDrawableRes = R.drawable.ic_default_headicon8;
                break;
            case 9:
                defaultDrawableRes = R.drawable.ic_default_headicon9;
                break;
            default:
                defaultDrawableRes = R.drawable.ic_default_headicon;
                break;
        }
        return defaultDrawableRes;
    }

    /**
     *  加载话题头像
     *
     * @param topicShowName
     * @param topicId
     * @param imageView
     */
    public void loadTopicAvatar(@Nullable String topicShowName, long topicId, @Nullable SimpleDraweeView imageView) {
        loadTopicAvatarWithSize(topicShowName, topicId, null, imageView);
    }

    public void loadTopicAvatarWithSize(@Nullable String topicShowName, long topicId,
                                        @Nullable ResizeOptions mResizeOptions,
                                        @Nullable SimpleDraweeView imageView) {
        // The tag includes id and show name, e.g. "T7Team".
        String topicTag = "T" + topicId + topicShowName;
        if (shouldSkipLoad(imageView, topicTag)) {
            return;
        }

        ResizeOptions itemSize =
                mResizeOptions != null ? mResizeOptions : getDefaultSize(imageView.getResources());

        // A non-empty show name is used as the head icon file name, loaded as type 4 with circle
        // rounding.
        if (!TextUtils.isEmpty(topicShowName)) {
            startLoad(getDirForType(4), topicShowName, null, null,
                    4, topicId, topicTag, R.drawable.default_headicon_group, itemSize, 2,
                    imageView, null, true);
        } else {
            // Without a show name, the id-based default gets the 72x72 topic overlay.
            Uri defUri = UriUtil.getUriForResourceId(getDefaultHeadIconRes(Long.toString(topicId)));
            Bitmap bitmap = getTopicBitmap(imageView.getResources());
            imageView.setImageRequest(
                    ImageRequestBuilder.newBuilderWithSource(defUri)
                            .setResizeOptions(itemSize)
                            .setRotationOptions(RotationOptions.autoRotate())
                            .setPostprocessor(new TopicPostprocessor(bitmap, "Topic"))
                            .build());

            setPlaceholders(imageView, 0, 0);
        }
    }

    /**
     * Draws an overlay bitmap onto the decoded image. It is shared by topic avatars ("Topic") and
     * call-record avatars ("Record").
     */
    private class TopicPostprocessor extends BasePostprocessor {
        private CacheKey cacheKey;
        private final Bitmap overlayBitmap;
        private final String overlayText;

        TopicPostprocessor(@Nullable Bitmap overlayBitmap, String overlayText) {
            this.overlayBitmap = overlayBitmap;
            this.overlayText = overlayText;
        }

        @Override
        public void process(Bitmap bitmap) {
            super.process(bitmap);

            // A missing or recycled overlay leaves the bitmap unchanged.
            if (overlayBitmap == null || overlayBitmap.isRecycled()) {
                return;
            }

            Canvas canvas = new Canvas(bitmap);
            int bitmapWidth = bitmap.getWidth();
            int overlayWidth = overlayBitmap.getWidth();

            // Both offsets use the width difference, so the overlay is centered on square bitmaps.
            // Example: 100 wide with a 72 overlay gives an offset of 14 on each axis.
            canvas.drawBitmap(overlayBitmap, (bitmapWidth - overlayWidth) / 2f, (bitmapWidth - overlayWidth) / 2f, null);
        }

        @Nullable
        @Override
        public CacheKey getPostprocessorCacheKey() {
            if (cacheKey == null) {
                // The key depends only on the label, not on the overlay bitmap, e.g.
                // "HI_TOPIC_Topic".
                cacheKey = new SimpleCacheKey ("HI_TOPIC_" + overlayText);
            }
            return cacheKey;
        }
    }

    /**
     *  加载好友头像
     *
     * @param name
     * @param id
     * @param imageView
     */
    public void loadFriendAvatar(@Nullable String name, long id, @Nullable SimpleDraweeView imageView) {
        loadFriendAvatarWithSize(name, id, null, imageView);
    }

    public void loadFriendAvatarWithSize(@Nullable String name, long id,
                                         @Nullable ResizeOptions mResizeOptions,
                                         @Nullable SimpleDraweeView imageView) {
        loadFriendAvatarInternal(name, id, mResizeOptions, imageView, true);
    }

    public void loadFriendAvatarInternal(@Nullable String name, long id,
                                         @Nullable ResizeOptions mResizeOptions,
                                         @Nullable SimpleDraweeView imageView, boolean isCyclied) {
        // The tag is "F" plus the file name. loadFileImage and loadFileIcon use the same prefix.
        String tag = "F" + name;
        if (shouldSkipLoad(imageView, tag)) {
            return;
        }

        ResizeOptions itemSize =
                mResizeOptions != null ? mResizeOptions : getDefaultSize(imageView.getResources());

        // The last argument, isCyclied, is used as startLoad's download switch. False shows only
        // what is already on disk.
        startLoad(getDirForType(4), name, null, null,
                4, id, tag, R.drawable.default_headicon_online, itemSize, 2,
                imageView, null, isCyclied);
    }

    /**
     *  加载表情图片
     *
     * @param imageName
     * @param originalPic
     * @param id
     * @param mResizeOptions
     * @param imageView
     */
    public void loadStickerImage(@Nullable final String imageName, boolean originalPic, long id,
                                 @Nullable ResizeOptions mResizeOptions,
                                 @Nullable SimpleDraweeView imageView, boolean createImageFile) {
        // Same tag as loadGirdStickerImage for the same name.
        String tag = "S" + imageName;
        if (shouldSkipLoad(imageView, tag)) {
            return;
        }

        if (!TextUtils.isEmpty(imageName)) {
            // Type 6 (original) or 9 (other) are both stored in the sticker directory. Both
            // auto-play and size wrap_content views from the image.
            startLoad(getDirForType(6), imageName, null, null,
                    originalPic ? 6 : 9, id, tag, R.drawable.chat_item_sticker_default, mResizeOptions,
                    0, imageView, null, createImageFile);
        } else {
            imageView.setImageRequest(
                    ImageRequestBuilder.newBuilderWithSource(UriUtil.getUriForResourceId(R.drawable.chat_item_sticker_default))
                            .setResizeOptions(mResizeOptions)
                            .build());
            setHierarchyImages(imageView, 0, 0);
        }
    }

    /**
     * 加载表情图片
     *
     * @param imageName
     * @param originalPic
     * @param id
     * @param mResizeOptions
     * @param imageView
     */
    public void loadGirdStickerImage(@Nullable final String imageName, boolean originalPic, long id,
                                     @Nullable ResizeOptions mResizeOptions,
                                     @Nullable SimpleDraweeView imageView, boolean createImageFile) {
        String tag = "S" + imageName;
        if (shouldSkipLoad(imageView, tag)) {
            return;
        }

        // Type 7 (original) starts no download in dispatchDownload. Type 10 downloads through
        // StickerLogic.
        int type = originalPic ? 7 : 10;
        if (!TextUtils.isEmpty(imageName)) {
            // Types 7 and 10 are neither auto-played nor given the wrap_content sizing listener.
            startLoad(getDirForType(type), imageName, null, null,
                    type, id, tag, R.drawable.girdview_item_sticker_default, mResizeOptions,
                    0, imageView, null, createImageFile);
        } else {
            imageView.setImageRequest(
                    ImageRequestBuilder.newBuilderWithSource(UriUtil.getUriForResourceId(R.drawable.girdview_item_sticker_default))
                            .setResizeOptions(mResizeOptions)
                            .build());
            setHierarchyImages(imageView, 0, 0);
        }
    }

    /**
     * 加载视频缩略图
     * @param imageName
     * @param id
     * @param mResizeOptions
     * @param imageView
     */
    public void loadVideoThumbnail(@Nullable final String imageName, long id,
                                   @Nullable ResizeOptions mResizeOptions,
                                   @Nullable SimpleDraweeView imageView, boolean downloadOnly) {
        // The tag is "V" plus the name; an empty name gives "V".
        String tag = "V" + imageName;
        if (shouldSkipLoad(imageView, tag)) {
            return;
        }

        if (!TextUtils.isEmpty(imageName)) {
            // Type 5, stored in the thumbnail directory, with auto-play and px_8 rounding (mode
            // 1). downloadOnly is passed on as the download switch.
            startLoad(getDirForType(5), imageName, null, null,
                    5, id, tag, R.drawable.chat_item_video_default, mResizeOptions,
                    1, imageView, null, downloadOnly);
        } else {
            imageView.setImageRequest(
                    ImageRequestBuilder.newBuilderWithSource(UriUtil.getUriForResourceId(R.drawable.chat_item_video_default))
                            .setResizeOptions(mResizeOptions)
                            .build());
            setRoundedPlaceholders(imageView, 0, 0);
        }
    }

    /**
     * 加载缩略图
     * @param imageName
     * @param id
     * @param mResizeOptions
     * @param imageView
     */
    public void loadThumbnailImage(@Nullable final String imageName, long id,
                                   @Nullable ResizeOptions mResizeOptions,
                                   @Nullable SimpleDraweeView imageView, boolean downloadOnly) {
        String tag = "T" + imageName;
        if (shouldSkipLoad(imageView, tag)) {
            return;
        }

        if (!TextUtils.isEmpty(imageName)) {
            // The same name in the picture directory serves as the fallback, so an existing full
            // picture is shown while the thumbnail downloads.
            startLoad(getDirForType(5), imageName, getDirForType(1), imageName,
                    5, id, tag, R.drawable.chat_item_thumbnail_default, mResizeOptions,
                    1, imageView, null, downloadOnly);
        } else {
            imageView.setImageRequest(
                    ImageRequestBuilder.newBuilderWithSource(UriUtil.getUriForResourceId(R.drawable.chat_item_thumbnail_default))
                            .setResizeOptions(mResizeOptions)
                            .build());
            setRoundedPlaceholders(imageView, 0, 0);
        }
    }

    /**
     * 加载自定义默认占位图
     * @param imageName
     * @param id
     * @param mResizeOptions
     * @param defaultId
     * @param imageView
     */
    public void loadPlaceholderImage(
            @Nullable final String imageName,
            long id,
            @Nullable ResizeOptions mResizeOptions,
            @DrawableRes final int defaultId,
            @Nullable SimpleDraweeView imageView,
            boolean fileOnly) {
        String tag = "P" + imageName;
        if (shouldSkipLoad(imageView, tag)) {
            return;
        }

        if (!TextUtils.isEmpty(imageName)) {
            // Type 5 with the caller's default drawable. Mode 0 sets only the failure image.
            startLoad(getDirForType(5), imageName, null, null,
                    5, id, tag, defaultId, mResizeOptions,
                    0, imageView, null, fileOnly);
        } else {
            imageView.setImageRequest(
                    ImageRequestBuilder.newBuilderWithSource(UriUtil.getUriForResourceId(defaultId))
                            .setResizeOptions(mResizeOptions)
                            .build());
            setRoundedPlaceholders(imageView, 0, 0);
        }
    }

    /**
     * 加载本地文件缩略图
     *
     * @param path
     * @param id
     * @param mResizeOptions
     * @param imageView
     */
    public void loadLocalThumb(@Nullable String path, long id,
                               @Nullable ResizeOptions mResizeOptions,
                               @Nullable SimpleDraweeView imageView, boolean createImageFile) {
        String tag = "L" + path;
        if (shouldSkipLoad(imageView, tag)) {
            return;
        }

        if (!TextUtils.isEmpty(path)) {
            // Type 3: the path is used as the file name under the local image directory, with px_8
            // rounding.
            startLoad(getDirForType(3), path, null, null,
                    3, id, tag, R.drawable.chat_item_thumbnail_default, mResizeOptions,
                    1, imageView, null, createImageFile);
        } else {
            imageView.setImageRequest(
                    ImageRequestBuilder.newBuilderWithSource(UriUtil.getUriForResourceId(R.drawable.chat_item_thumbnail_default))
                            .setResizeOptions(mResizeOptions)
                            .build());
            setRoundedPlaceholders(imageView, 0, 0);
        }
    }

    /**
     * 通用加载，本地文件不存在时下载
     *
     * @param imageName
     * @param imageType
     * @param thumbPath
     * @param thumbType
     * @param id
     * @param mResizeOptions
     * @param imageView
     * @param defaultId
     * @param callBack
     */
    public void loadPersonImage(@Nullable final String imageName, int imageType, @Nullable String thumbPath, int thumbType,
                                long id, @Nullable ResizeOptions mResizeOptions,
                                @Nullable SimpleDraweeView imageView, @DrawableRes final int defaultId,
                                @Nullable LoadCallback callBack, boolean fileOnly) {
        String tag = "P" + imageName;
        if (shouldSkipLoad(imageView, tag)) {
            return;
        }

        if (!TextUtils.isEmpty(imageName)) {
            // The caller chooses both directories by type. thumbPath is a file name inside the
            // thumbType directory, used as the fallback.
            startLoad(getDirForType(imageType), imageName, getDirForType(thumbType), thumbPath,
                    imageType, id, tag, defaultId, mResizeOptions,
                    0, imageView, callBack, fileOnly);
        } else {
            imageView.setImageRequest(
                    ImageRequestBuilder.newBuilderWithSource(UriUtil.getUriForResourceId(defaultId))
                            .setResizeOptions(mResizeOptions)
                            .build());
            setHierarchyImages(imageView, 0, 0);
        }
    }

    /**
     * 加载本地照片、头像、缩略图
     *
     * @param path
     * @param mResizeOptions
     * @param photoView
     */
    public void loadLocalPhoto(String path,
                                 ResizeOptions mResizeOptions,
                                 PhotoDraweeView photoView) {
        // Local file or black background, auto-rotated and auto-played in the zoomable view.
        if (shouldSkipLoad(photoView, "L" + path)) {
            return;
        }

        final Uri uri;
        if (!TextUtils.isEmpty(path)) {
            uri = UriUtil.getUriForFile(new File(path));
        } else {
            uri = UriUtil.getUriForResourceId(R.drawable.black_bg);
        }

        ImageRequest imageRequest = ImageRequestBuilder.newBuilderWithSource(uri)
                .setResizeOptions(mResizeOptions)
                .setRotationOptions(RotationOptions.autoRotate())
                .build();

        PipelineDraweeControllerBuilder builder =
                Fresco.newDraweeControllerBuilder()
                        .setOldController(photoView.getController())
                        .setImageRequest(imageRequest)
                        .setAutoPlayAnimations(true);

        builder.setControllerListener(new BaseControllerListener<com.facebook.imagepipeline.image.ImageInfo>() {
            @Override
            public void onFinalImageSet(String id, @Nullable com.facebook.imagepipeline.image.ImageInfo imageInfo, @Nullable Animatable animatable) {
                super.onFinalImageSet(id, imageInfo, animatable);
                if (imageInfo != null) {
                    photoView.update(imageInfo.getWidth(), imageInfo.getHeight());
                }
            }
        });

        photoView.setController(builder.build());

        photoView.getHierarchy().setFailureImage(R.drawable.black_bg);
    }

    /**
     * Holds one view's load state across a download. It picks the best local source, remembers the
     * interim request, and re-applies the request when the file arrives.
     */
    private class ImageLoadTask implements LoadTarget {
        private final File cacheFile;
        private final File fallbackFile;
        private final ResizeOptions displaySize;
        private final int mResourceId;
        /**
         * Set from startLoad's type argument, not its rounding mode. applyRequest compares it to
         * 3, 5, 6 and 9.
         */
        private final int placeholderMode;
        private final LoadCallback callback;
        final SimpleDraweeView targetView;

        private boolean progressiveEnabled;
        private boolean autoPlayEnabled;

        /**
         * The request for the fallback or default image, used as a placeholder once the downloaded
         * file is shown.
         */
        ImageRequest lastRequest;
        String mTag;
        /**
         * Null unless startLoad ran on the main thread and a download was started. Without it,
         * background results are dropped.
         */
        private Handler mHandler;

        ImageLoadTask(@Nullable File cacheFile, @Nullable File thumbFile,
                      @Nullable ResizeOptions mResizeOptions,
                      @DrawableRes int defaultId, @NonNull SimpleDraweeView imageView,
                      @Nullable LoadCallback callback, int placeholderMode) {
            this.cacheFile = cacheFile;
            this.fallbackFile = thumbFile;
            this.displaySize = mResizeOptions;
            this.mResourceId = defaultId;
            this.targetView = imageView;
            this.callback = callback;
            this.progressiveEnabled = false;
            this.placeholderMode = placeholderMode;
        }

        /**
         * The tag is stored so posted work can check it still matches the view before touching it.
         */
        void setHandler(@Nullable Handler handler, @Nullable String tag) {
            mHandler = handler;
            mTag = tag;
        }

        void enableProgressive() {
            progressiveEnabled = true;
        }

        void enableAutoPlay() {
            autoPlayEnabled = true;
        }

        @Override
        public void onLoadResult(final int result, final int progress) {
            // On the main thread the callback runs directly. Elsewhere it is posted, and runs only
            // while the view's tag still matches.
            if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
                notifyCallback(result, progress);
            } else if (mHandler != null && !TextUtils.isEmpty(mTag)) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Skips the callback when the view has been reused for another item since
                        // the download started.
                        if (ImageLoader.this.isTagEqual(targetView, mTag)) {
                            notifyCallback(result, progress);
                        }
                    }
                });
            }
        }

        /**
         * Result codes: 0 success, 1 failure, 2 progress. Any other code is ignored, as is a null
         * callback.
         */
        void notifyCallback(int result, int progress) {
            if (callback != null) {
                switch (result) {
                    case 0 :
                        callback.onSuccess();
                        break;
                    case 1 :
                        callback.onFail();
                        break;
                    case 2 :
                        callback.onProgress(progress);
                        break;
                }
            }
        }

        /**
         * Like onLoadResult, this applies directly on the main thread, and posts a tag-checked
         * task otherwise.
         */
        @Override
        public void refresh() {
            if (Looper.getMainLooper().getThread() == Thread.currentThread()) {

                applyRequest();

            } else if (mHandler != null && !TextUtils.isEmpty(mTag)) {

                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (ImageLoader.this.isTagEqual(targetView, mTag)) {

                            // lastRequest is the fallback or default request shown while the
                            // download ran. Its bitmap is fetched synchronously on the main thread
                            // and handed to the hierarchy as its placeholder. The view then keeps that
                            // image until applyRequest switches to the downloaded file.
                            if (lastRequest != null) {
                                Drawable drawable = toDrawable(lastRequest);
                                if (drawable != null) {
                                    GenericDraweeHierarchy hierarchy = targetView.getHierarchy();
                                    if (targetView instanceof PhotoDraweeView) {
                                        hierarchy.setPlaceholderImage(drawable, ScalingUtils.ScaleType.FIT_CENTER);
                                    } else {
                                        hierarchy.setPlaceholderImage(drawable, ScalingUtils.ScaleType.CENTER_CROP);
                                    }

                                    // With no fade, the switch from the placeholder to the
                                    // downloaded image does not flash.
                                    hierarchy.setFadeDuration(0);
                                }
                            }

                            applyRequest();
                        }
                    }
                });
            }
        }

        /**
         * The source is the first that exists: main file, then fallback file, then default
         * drawable. When progressive is enabled (type 4), the image decodes as static.
         */
        void applyRequest() {
            ImageRequest request = ImageRequestBuilder.newBuilderWithSource(cacheFile != null && cacheFile.exists() ? UriUtil.getUriForFile(cacheFile)
                            : (fallbackFile != null && fallbackFile.exists()) ? UriUtil.getUriForFile(fallbackFile)
                                : UriUtil.getUriForResourceId(mResourceId))
                    .setResizeOptions(displaySize)
                    .setRotationOptions(RotationOptions.autoRotate())
                    .setImageDecodeOptions(ImageDecodeOptions.newBuilder().setForceStaticImage(progressiveEnabled).build())
                    .build();

            // The interim request is remembered only while the main file is missing. After that it
            // keeps the last fallback or default request.
            if (cacheFile == null || !cacheFile.exists()) {
                lastRequest = request;
            }

            PipelineDraweeControllerBuilder builder =
                    Fresco.newDraweeControllerBuilder()
                            .setOldController(targetView.getController())
                            .setImageRequest(request)
                            .setAutoPlayAnimations(autoPlayEnabled);

            if (targetView instanceof PhotoDraweeView) {
                builder.setControllerListener(new BaseControllerListener<com.facebook.imagepipeline.image.ImageInfo>() {
                    @Override
                    public void onFinalImageSet(String id, @Nullable com.facebook.imagepipeline.image.ImageInfo imageInfo, @Nullable Animatable animatable) {
                        super.onFinalImageSet(id, imageInfo, animatable);
                        if (imageInfo != null) {
                            PhotoDraweeView photoDraweeView = (PhotoDraweeView) targetView;
                            int width = imageInfo.getWidth();
                            int height = imageInfo.getHeight();
                            photoDraweeView.update( width, height);

                            // Scale limits are set only when the actual image scale type is CENTER_INSIDE. Otherwise only
                            // update() is called.
                            if(photoDraweeView.getHierarchy().getActualImageScaleType() == ScalingUtils.ScaleType.CENTER_INSIDE) {
                                // The scale limits derive from the image's aspect ratio and the
                                // screen's large size, using integer division throughout.
                                int zoom = Math.max(width, height);
                                int min = Math.min(width, height);
                                int large = ScreenMetrics.getInstance().getLargeSize();

                                float max = 1;
                                if(large > width) {
                                    max = large / width + 1;
                                }

                                float full;
                                float medium;
                                // Example with large 1080. A 300x1200 image gives ratio 4 and max
                                // 1080/300+1 = 4, so full 16 and medium 8, and the view opens at
                                // scale 1. A 1000x500 image gives max 2, so full 8 and medium 4,
                                // and it opens at scale 2.
                                if(zoom/min > 3) {
                                    full = 4 * max;
                                    medium = 2 * max;
                                    max = 1;
                                } else {
                                    if(large > width) {
                                        max = large / width + 1;
                                    }
                                    full = 4 * max;
                                    medium = 2 *  max;
                                }

                                photoDraweeView.setMaximumScale(full);
                                photoDraweeView.setMediumScale(medium);
                                photoDraweeView.setMinimumScale(max);
                                photoDraweeView.setScale(max, true);
                            }
                        }
                    }
                });
            } else {
                // Types 3, 5, 6 and 9 resize wrap_content views to the image's aspect. Other types
                // keep their layout.
                switch (placeholderMode) {
                    case 3 :
                    case 5:
                    case 6:
                    case 9:
                        builder.setControllerListener(new BaseControllerListener<com.facebook.imagepipeline.image.ImageInfo>() {
                            @Override
                            public void onFinalImageSet(String id, @Nullable com.facebook.imagepipeline.image.ImageInfo imageInfo, @Nullable Animatable animatable) {
                                super.onFinalImageSet(id, imageInfo, animatable);
                                if (imageInfo != null) {
                                    ViewGroup.LayoutParams params = targetView.getLayoutParams();
                                    if(params.width == ViewGroup.LayoutParams.WRAP_CONTENT || params.height == ViewGroup.LayoutParams.WRAP_CONTENT) {
                                        // The longer side is scaled to the large size, and both
                                        // sides are then raised to at least the small size.
                                        int large = ScreenMetrics.getInstance().getLargeSize();
                                        int small =ScreenMetrics.getInstance().getSmallSize();
                                        int width = imageInfo.getWidth();
                                        int height = imageInfo.getHeight();

                                        // Example with large 600 and small 200. A 300x900 image
                                        // becomes 200x600. An 800x100 image becomes 600x75, and
                                        // the height is then raised to 200.
                                        if(height > width) {
                                            if(height != large) {
                                                params.width = width * large / height;
                                                params.height = large;
                                            } else {
                                                params.width = width;
                                                params.height = height;
                                            }
                                        } else {
                                            if(width != large) {
                                                params.height  = height * large / width;
                                                params.width = large;
                                            } else {
                                                params.width = width;
                                                params.height = height;
                                            }
                                        }
                                        // Sides equal to small stay at small, since the comparison
                                        // is strict.
                                        params.width = params.width > small ? params.width : small;
                                        params.height = params.height > small ? params.height : small;
                                        targetView.setLayoutParams(params);
                                    }
                                }
                            }
                        });
                        break;
                }
            }

            // Replaces the controller, reusing the old one through setOldController.
            targetView.setController(builder.build());
        }
    }

    /**
     * Internal hook between the download handler and ImageLoadTask. Result codes are 0 success, 1
     * failure, 2 progress.
     */
    private interface LoadTarget {
        void onLoadResult(int result, int progress);
        void refresh();
    }

    /**
     * Caller-facing load events. They run on the main thread, or, for background results, only
     * while the view's tag still matches.
     */
    public interface LoadCallback {
        void onSuccess();
        void onProgress(int p);
        void onFail();
    }

    /**
     * Events for downloadFile. They may arrive on a pipeline thread.
     */
    public interface FileDownloadCallback {
        void onProgressChanged(boolean isFinished, float progress);
        void onSuccessFile(File file);
        void onFail();
    }

    /**
     * Turns ImageCacheManager result codes into LoadTarget calls. With a null target it ignores
     * every response.
     */
    private class ImageResponseHandler implements ImageResponseCallback {

        private final LoadTarget loadTask;

        ImageResponseHandler(LoadTarget target) {
            loadTask = target;
        }

        @Override
        public void onImageResponse(ImageResponse imageResponse) {
            if (loadTask != null) {
                // Maps -1 to failure, 1 to success followed by refresh, and 2 to progress. Any
                // other code is ignored.
                switch (imageResponse.getResultCode()) {
                    case -1: {
                        // download failed
                        loadTask.onLoadResult(1, 0);
                        break;
                    }
                    case 1: {
                        // download succeed
                        loadTask.onLoadResult(0, 100);
                        loadTask.refresh();
                        break;
                    }
                    case 2: {
                        // download progress
                        loadTask.onLoadResult(2, imageResponse.getProgress());
                        break;
                    }
                }
            }
        }
    }

    /**
     * Draws a white name centered on the contact's default background, used by
     * loadContactAvatarInternal.
     */
    private class ContactNamePostprocessor extends BasePostprocessor {
        private CacheKey cacheKey;
        private final String mText;

        ContactNamePostprocessor(@Nullable String text) {
            this.mText = text;
        }

        @Override
        public void process(Bitmap bitmap) {
            super.process(bitmap);

            int bitmapWidth = bitmap.getWidth();

            Canvas canvas = new Canvas(bitmap);

            Paint paint = new Paint();

            paint.setColor(Color.WHITE); //设置画笔颜色
            paint.setAntiAlias(true);//设置画笔的锯齿效果
            paint.setFilterBitmap(true);
            // The text is a third of the bitmap width, e.g. 30 px on a 90 px bitmap.
            paint.setTextSize(bitmapWidth / 3f); //设置字体大小

            float textWidth = paint.measureText(mText);
            float x = (bitmapWidth - textWidth) / 2f;

            Paint.FontMetrics fontMetrics = paint.getFontMetrics();
            // Centers the font's top-to-bottom box on the bitmap's vertical middle.
            float baseY = (fontMetrics.bottom - fontMetrics.top) / 2f - fontMetrics.bottom + bitmap.getHeight() / 2f;

            canvas.drawText(mText != null ? mText : "", x, baseY, paint);
        }

        @Nullable
        @Override
        public CacheKey getPostprocessorCacheKey() {
            if (cacheKey == null) {
                // One key per name, so each name gets its own cached postprocessed bitmap.
                cacheKey = new SimpleCacheKey ("Hi_Contact" + mText);
            }
            return cacheKey;
        }
    }
}
