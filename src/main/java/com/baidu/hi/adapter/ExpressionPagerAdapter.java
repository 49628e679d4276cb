/*
 * Builds the screens of an emoji and sticker picker ViewPager. Each page view comes from the
 * supplied list, and the emotion page at the same position in CustomFaceManager decides its
 * content. instantiateItem adds the view and rebuilds its ExpressScrollLayout through fillPage,
 * one ExpressGridView per screen. For non-placeholder pages it also links an EmotionIndicator to
 * the scroll layout in both directions. Because getItemPosition always answers POSITION_NONE,
 * notifyDataSetChanged makes the pager recreate every page, which is how a new vertical spacing
 * takes effect.
 */
package com.baidu.hi.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.baidu.hi.R;
import com.baidu.hi.emoji.EmojiData;
import com.baidu.hi.entity.EmotionPageEntity;
import com.baidu.hi.logic.CustomFaceManager;
import com.baidu.hi.utils.ScreenMetrics;
import com.baidu.hi.utils.ToastUtil;
import com.baidu.hi.widget.EmotionIndicator;
import com.baidu.hi.widget.ExpressGridView;
import com.baidu.hi.widget.ExpressScrollLayout;

import java.util.List;

public class ExpressionPagerAdapter extends PagerAdapter {
    private final List<View> list;
    private final Context mContext;
    private final LayoutInflater mInflater;
    private int verticalSpacing;
    /**
     * When true, each default emoji screen reserves a delete slot, giving 17 emoji per screen
     * instead of 18.
     */
    private boolean deleteSlotEnabled = true;

    public ExpressionPagerAdapter(List<View> list, Context context) {
        this.list = list;
        this.mContext = context;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void setVerticalSpacing(int verticalSpacing) {
        // Zero and unchanged values are ignored, so repeated calls with the same height do not
        // rebuild the pages.
        if (this.verticalSpacing != verticalSpacing && verticalSpacing != 0) {
            this.verticalSpacing = verticalSpacing;
            notifyDataSetChanged();
        }
    }

    public void setDeleteSlotEnabled(boolean deleteSlotEnabled) {
        // Takes effect only on pages built after this call, since it does not notify the pager.
        this.deleteSlotEnabled = deleteSlotEnabled;
    }

    @Override
    public int getCount() {
        return list == null ? 0 : list.size();
    }

    @Override
    public boolean isViewFromObject(@NonNull View arg0, @NonNull Object arg1) {
        // The page key is the view itself, as returned by instantiateItem.
        return arg0 == arg1;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        // The view is removed by looking up the position in the list; the object passed in is not
        // used.
        container.removeView(list.get(position));
    }

    @Override
    public int getItemPosition(@NonNull Object object) {
        return POSITION_NONE;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        container.addView(list.get(position));
        final ExpressScrollLayout scrollLayout = (ExpressScrollLayout) list.get(position).findViewById(R.id.express_scroll_views);
        // Old screens are cleared first, so re-instantiating a page after notifyDataSetChanged
        // does not stack a second set of grids.
        scrollLayout.removeAllViews();
        // The position doubles as the category passed to fillPage. The view list and the emotion
        // page list must therefore be in the same order, and the page list at least as long.
        EmotionPageEntity pageEntity = CustomFaceManager.getInstance().getEmotionPages().get(position);
        fillPage(scrollLayout, position, pageEntity);
        if (!pageEntity.isPlaceholder) {
            FrameLayout selectLayout = (FrameLayout) list.get(position).findViewById(R.id.express_select_layout);
            selectLayout.removeAllViews();
            // The indicator gets one dot per screen that fillPage just added.
            final EmotionIndicator indicator = new EmotionIndicator(mContext, scrollLayout.getChildCount());
            FrameLayout.LayoutParams indicatorParam = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            indicator.setEmotionIndicatorChangeListener(new EmotionIndicator.IndicatorChangeListener() {
                @Override
                public void onIndicatorChanged(int oldIndex, int newIndex) {
                    scrollLayout.scrollToScreen(newIndex, 400);
                }
            });
            selectLayout.addView(indicator, indicatorParam);
            // In the reverse direction, scrolling to another screen moves the indicator selection.
            scrollLayout.setPageListener(new ExpressScrollLayout.ScrollPageListener() {
                @Override
                public void onPageChanged(int moveToScreen) {
                    indicator.setSelected(moveToScreen);
                }
            });
        }
        return list.get(position);
    }

    /**
     * Points pageEntity at the data for its category, then adds one grid per screen, each covering
     * its own slice of item indices. The category is the pager position: 0 is default emoji, 1 and
     * 2 are asset emoji from bemoji/, 3 is custom faces, and any other is a remote package looked
     * up by page id.
     */
    private void fillPage(ExpressScrollLayout scrollPages, int category, EmotionPageEntity pageEntity) {
        int pageSize;
        int pageCount;
        pageEntity.pageType = category;
        if (category == 0) {
            pageSize = deleteSlotEnabled ? 17 : 18;
            pageEntity.codes = EmojiData.defaultCodes;
            pageEntity.hasDeleteSlot = deleteSlotEnabled;
            pageEntity.images = EmojiData.defaultImages;
            // Screens are rounded up. For example, 100 codes at 17 per screen give ceil(5.88) = 6
            // screens, the last one partly empty.
            pageCount = (int) Math.ceil(EmojiData.defaultCodes.length / (double) pageSize);
            pageEntity.isDefaultEmoji = true;
        } else if (category == 1) {
            pageSize = 18;
            pageEntity.codes = EmojiData.bcCodes;
            pageEntity.images = EmojiData.bcImages;
            pageCount = (int) Math.ceil(EmojiData.bcCodes.length / 18.0);
            pageEntity.isAssetEmoji = true;
            pageEntity.assetDir = "bemoji/";
            pageEntity.fileNames = EmojiData.bcFileNames;
        } else if (category == 2) {
            pageSize = 18;
            pageEntity.codes = EmojiData.tbCodes;
            pageEntity.images = EmojiData.tbImages;
            pageCount = (int) Math.ceil(EmojiData.tbCodes.length / 18.0);
            pageEntity.isAssetEmoji = true;
            pageEntity.assetDir = "bemoji/";
            pageEntity.fileNames = EmojiData.tbFileNames;
        } else if (category == 3) {
            pageSize = 8;
            pageCount = (int) Math.ceil(CustomFaceManager.customFaces.size() / 8.0);
            pageEntity.isCustomFace = true;
        } else if (!pageEntity.isRemote || pageEntity.isPlaceholder) {
            pageSize = 0;
            pageCount = 0;
        } else {
            int emotionId = pageEntity.id;
            pageSize = 8;
            // A package with no entry in remotePackageFaces counts as 0 faces, giving 0 screens.
            pageCount = (int) Math.ceil((CustomFaceManager.remotePackageFaces.get(emotionId) == null
                    ? 0
                    : CustomFaceManager.remotePackageFaces.get(emotionId).size()) / 8.0);
        }
        for (int i = 0; i < pageCount; i++) {
            int specificPageSize = pageSize;
            int layoutId = R.layout.chat_express_gridview;
            // Remote and custom-face pages use the cface grid layout; all others use the plain
            // one.
            if (pageEntity.isRemote || pageEntity.isCustomFace) {
                layoutId = R.layout.chat_express_gridview_for_cface;
            }

            ExpressGridView expressGridView = (ExpressGridView) mInflater.inflate(layoutId, null);
            // Until a spacing is known, the grid keeps the padding and spacing from its layout.
            if (verticalSpacing != 0) {
                // 按可用高度和屏幕宽度均分表情之间的间距
                if (category == 0) {
                    // Default emoji spacing is spread as for 3 rows by 6 columns of 30dp cells
                    // after subtracting 40dp of height, with 4 vertical and 7 horizontal gaps. For
                    // example, at 1 px per dp a verticalSpacing of 250 and a width of 360 give
                    // (250-40-90)/4 = 30 and (360-180)/7 = 25 by integer division.
                    int heightCoef = (verticalSpacing - ToastUtil.dip2px(40.0F) - ToastUtil.dip2px(30.0F) * 3) / 4;
                    int widthCoef = (ScreenMetrics.getInstance().getScreenWidth() - (ToastUtil.dip2px(30.0F) * 6)) / 7;
                    expressGridView.setPadding(widthCoef, heightCoef, widthCoef, heightCoef);
                    expressGridView.setVerticalSpacing(heightCoef);
                    expressGridView.setHorizontalSpacing(widthCoef);
                } else if (category == 1) {
                    // Same split as category 0, but for 40dp cells in 3 rows by 6 columns.
                    int heightCoef = (verticalSpacing - ToastUtil.dip2px(40.0F) - ToastUtil.dip2px(40.0F) * 3) / 4;
                    int widthCoef = (ScreenMetrics.getInstance().getScreenWidth() - (ToastUtil.dip2px(40.0F) * 6)) / 7;
                    expressGridView.setPadding(widthCoef, heightCoef, widthCoef, heightCoef);
                    expressGridView.setVerticalSpacing(heightCoef);
                    expressGridView.setHorizontalSpacing(widthCoef);
                } else if (category == 2) {
                    int heightCoef = (verticalSpacing - ToastUtil.dip2px(40.0F) - ToastUtil.dip2px(40.0F) * 3) / 4;
                    int widthCoef = (ScreenMetrics.getInstance().getScreenWidth() - (ToastUtil.dip2px(40.0F) * 6)) / 7;
                    expressGridView.setPadding(widthCoef, heightCoef, widthCoef, heightCoef);
                    expressGridView.setVerticalSpacing(heightCoef);
                    expressGridView.setHorizontalSpacing(widthCoef);
                } else {
                    // Custom-face and remote pages are spread as 2 rows by 4 columns of 78dp
                    // cells, matching their 8 items per screen.
                    int heightCoef = (verticalSpacing - ToastUtil.dip2px(40.0F) - ToastUtil.dip2px(78.0F) * 2) / 3;
                    int widthCoef = (ScreenMetrics.getInstance().getScreenWidth() - ToastUtil.dip2px(78.0F) * 4) / 5;
                    expressGridView.setPadding(widthCoef, heightCoef, widthCoef, heightCoef);
                    expressGridView.setVerticalSpacing(heightCoef);
                    expressGridView.setHorizontalSpacing(widthCoef);
                }
            }
            // Screen i covers indices from i*size to (i+1)*size, so screen 2 at 18 per screen gets
            // 36 to 54. On the last screen this range can run past the data.
            expressGridView.setItemRange(i * specificPageSize, (i + 1) * specificPageSize, pageEntity);
            scrollPages.addView(expressGridView);
        }
        // Every rebuild starts back on the first screen.
        scrollPages.setCurScreen(0);
    }
}
