/*
 * Shows message-search link results in a RecyclerView: entities that are link cards get a card
 * layout, and all others get a text layout. onCreateViewHolder builds the holder for the type that
 * getItemViewType returns. Binding then runs bindCommon, which fills avatar, name and a relative
 * timestamp, and then the subclass's bindContent. Clicks and long presses go back through the one
 * ItemClickListener. Text items are capped at five lines, and selectedPosition, shared by all
 * holders, marks the single expanded item; the more/collapse toggle changes it and rebinds the
 * rows it affects. addMessages appends to the list passed to the constructor, which the adapter
 * keeps by reference.
 */
package com.baidu.hi.msgsearch;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.SpannedString;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.hi.R;
import com.baidu.hi.entity.PictureWallEntity;
import com.baidu.hi.entity.ShareMessage;
import com.baidu.hi.entity.Contact2;
import com.baidu.hi.logic.ContactManager3;
import com.baidu.hi.utils.DateUtil;
import com.baidu.hi.utils.ImageLoader;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;

import java.util.List;

public class PictureWallAdapter extends RecyclerView.Adapter {

    final Context context;
    private final LayoutInflater inflater;
    private final List<PictureWallEntity> messages;
    final ItemClickListener<PictureWallEntity> itemEvent;


    /**
     * Adapter position of the text item shown at full length, or -1 when none is expanded.
     * bindContent reads it and only the more/collapse click changes it.
     */
    int selectedPosition = -1;

    /**
     * These date strings are computed once at construction and then compared for equality with
     * each item's yyyy-MM-dd date. They are never refreshed, so labels stay relative to the day
     * the adapter was created.
     */
    final String today;
    final String yesterday;
    final String dayBeforeYesterday;

    /**
     * Arrow icons for the more/collapse label. Their bounds are set in the constructor because
     * setCompoundDrawables draws a drawable only within bounds that were already set.
     */
    final Drawable arrowDownDrawable;

    final Drawable arrowUpDrawable;

    PictureWallAdapter(Context context, List<PictureWallEntity> messages,
            ItemClickListener<PictureWallEntity> event) {
        this.context = context;
        this.messages = messages;
        this.itemEvent = event;
        inflater = LayoutInflater.from(context);

        today = DateUtil.getToday();
        yesterday = DateUtil.getYesterday();
        dayBeforeYesterday = DateUtil.getDayBeforeYesterday();

        arrowDownDrawable = context.getResources().getDrawable(R.drawable.link_down_arrow);
        arrowDownDrawable.setBounds(0, 0, arrowDownDrawable.getIntrinsicWidth(), arrowDownDrawable.getIntrinsicHeight());
        arrowUpDrawable = context.getResources().getDrawable(R.drawable.link_up_arrow);
        arrowUpDrawable.setBounds(0, 0, arrowUpDrawable.getIntrinsicWidth(), arrowUpDrawable.getIntrinsicHeight());
    }

    @Override
    public void onBindViewHolder(@NonNull  RecyclerView.ViewHolder holder, int position) {
        // The cast holds because createLinkViewHolder only returns LinkViewHolder subclasses.
        bindItem((LinkViewHolder) holder, position);
    }

    @Override
    @NonNull
    public  RecyclerView.ViewHolder onCreateViewHolder(@NonNull  ViewGroup parent, int viewType) {
        return createLinkViewHolder(parent, viewType);
    }

    @NonNull
    public LinkViewHolder createLinkViewHolder(@NonNull ViewGroup parent, int viewType) {
        LinkViewHolder viewHolder;
        // Type 1 is a link card and 2 is link text, matching getItemViewType. Any other value also
        // falls back to the text layout.
        switch (viewType) {
            case 1: {
                viewHolder = new LinkCardViewHolder(inflater.inflate(R.layout.msg_search_link_card_item,
                        parent, false));
                break;
            }
            case 2: {
                viewHolder = new LinkTextViewHolder(inflater.inflate(R.layout.msg_search_link_text_item,
                        parent, false));
                break;
            }
            default:
                viewHolder = new LinkTextViewHolder(inflater.inflate(R.layout.msg_search_link_text_item,
                        parent, false));
                break;
        }
        return viewHolder;
    }

    public void bindItem(@NonNull LinkViewHolder holder, int position) {
        PictureWallEntity msg = messages.get(position);
        holder.bindCommon(msg, position, itemEvent);
    }

    @Override
    public int getItemViewType(int position) {
        return messages.get(position).isLinksCard() ? 1 : 2;
    }

    @Override
    public int getItemCount() {
        // A null list reports zero items.
        return messages != null ? messages.size() : 0;
    }

    public long getLastMsgId() {
        // Base message id of the last item, or 0 for an empty list. With three items it reads
        // index 2.
        return messages.isEmpty() ? 0 : messages.get(getItemCount() - 1).getsBaseMsgId();
    }

    /**
     * ui线程更新数据
     * @param messageList 新增数据
     */
    public void addMessages(List<PictureWallEntity> messageList) {
        // This refreshes every row instead of notifying an inserted range. Because items are only
        // appended, selectedPosition still points at the same item afterwards.
        messages.addAll(messageList);
        notifyDataSetChanged();
    }

    /**
     * Holds the header views every layout shares. bindCommon fills them and then hands the
     * layout-specific body to bindContent.
     */
    abstract class LinkViewHolder extends RecyclerView.ViewHolder {

        final SimpleDraweeView headImage;
        final TextView nameView;
        final TextView timeView;

        LinkViewHolder(View itemView) {
            super(itemView);
            headImage = itemView.findViewById(R.id.link_head);
            nameView = itemView.findViewById(R.id.link_name);
            timeView = itemView.findViewById(R.id.link_time);
        }

        @SuppressLint("SetTextI18n")
        void bindCommon(final PictureWallEntity data, final int position,
                final ItemClickListener<PictureWallEntity> itemEvent) {
            final long uid = data.getFromUser();

            Contact2 contact = ContactManager3.getInstance().getContact(uid);
            // When no contact is found, the avatar and name views are left untouched.
            if (contact != null) {
                // The avatar is requested at the hw_5 size in both dimensions, so the image
                // pipeline decodes a square of that many pixels.
                int size = context.getResources().getDimensionPixelSize(R.dimen.hw_5);
                final ResizeOptions imageRequestSize = new ResizeOptions(size, size);
                ImageLoader.getInstance().loadFriendAvatarWithSize(contact.getAvatar(),
                        uid, imageRequestSize, headImage);
                nameView.setText(contact.getDisplayName());
            }

            long time = data.getUploadTime();

            // The label depends on the calendar date. Today shows only HH:mm, such as 14:05.
            // Yesterday and the day before show the localized word plus the time, such as the word
            // for yesterday followed by 09:30. Older dates show only yyyy-MM-dd. If formatting
            // throws, the current time is shown instead.
            try {
                String hm = DateUtil.formatTime(time, "HH:mm");
                String ymd = DateUtil.formatTime(time, "yyyy-MM-dd");
                if (ymd.equals(today)) {
                    timeView.setText(hm);
                } else if (ymd.equals(yesterday)) {
                    timeView.setText(context.getString(R.string.yestoday) + " " + hm);
                } else if (ymd.equals(dayBeforeYesterday)) {
                    timeView.setText(context.getString(R.string.day_before_yestoday) + " " + hm);
                } else {
                    timeView.setText(ymd);
                }
            } catch (Exception ex) {
                timeView.setText(DateUtil.formatTime(System.currentTimeMillis(), "HH:mm"));
            }
            // The body is bound last, after the shared header is filled.
            bindContent(data, position, itemEvent);
        }

        abstract void bindContent(final PictureWallEntity data, final int position,
                final ItemClickListener<PictureWallEntity> itemEvent);
    }

    class LinkCardViewHolder extends LinkViewHolder {

        final LinearLayout cardRoot;
        final RelativeLayout cardContent;
        final TextView titleView;
        final SimpleDraweeView imageView;
        final TextView descriptionView;

        LinkCardViewHolder(View itemView) {
            super(itemView);
            cardRoot = itemView.findViewById(R.id.link_card_root);
            cardContent = itemView.findViewById(R.id.link_card_content);
            titleView = itemView.findViewById(R.id.link_title);
            imageView = itemView.findViewById(R.id.link_img);
            descriptionView = itemView.findViewById(R.id.link_description);
        }

        @Override
        void bindContent(final PictureWallEntity data, final int position,
                final ItemClickListener<PictureWallEntity> itemEvent) {
            ShareMessage shareMessage = data.getShareMessage();
            // Without a share message, the card content is cleared.
            if (shareMessage == null) {
                // Listeners are cleared along with the text, so a recycled holder stops reporting
                // clicks for the item it showed before.
                titleView.setText(null);
                descriptionView.setText(null);
                imageView.setController(null);
                cardContent.setOnClickListener(null);
                cardContent.setOnLongClickListener(null);
                cardRoot.setOnLongClickListener(null);
            } else {
                titleView.setText(shareMessage.getTitle());
                descriptionView.setText(shareMessage.getDescription());
                ImageLoader.getInstance().loadLargeLocalImage(shareMessage.getImageUrl(), imageView);
                // A tap on the content area reports a click. A long press on either the content or
                // the card root reports a long press and returns true to consume it. Each handler
                // uses the adapter's listener, which is the same one bindItem passes in, together
                // with the position captured at bind time.
                cardContent.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        PictureWallAdapter.this.itemEvent.onItemClick(position, data);
                    }
                });
                cardContent.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        PictureWallAdapter.this.itemEvent.onItemLongClick(position, data);
                        return true;
                    }
                });
                cardRoot.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        PictureWallAdapter.this.itemEvent.onItemLongClick(position, data);
                        return true;
                    }
                });
            }
        }
    }

    class LinkTextViewHolder extends LinkViewHolder {

        final LinearLayout textRoot;
        final SpannableTextView textView;
        final TextView moreView;

        LinkTextViewHolder(View itemView) {
            super(itemView);
            textRoot = itemView.findViewById(R.id.link_text_root);
            textView = itemView.findViewById(R.id.link_text);
            moreView = itemView.findViewById(R.id.link_more);
        }

        @Override
        @SuppressLint("ClickableViewAccessibility")
        void bindContent(final PictureWallEntity data, final int position,
                final ItemClickListener<PictureWallEntity> itemEvent) {

            final List<String> urlList = data.getUrlList();
            final List<Integer> urlIndexList = data.getUrlIndexList();

            // The more label starts hidden and is shown only by the line-count callback once the
            // text has been laid out.
            moreView.setVisibility(View.GONE);
            // Only the selected item is unbounded; every other item is capped at five lines and
            // ends with an ellipsis.
            if (selectedPosition == position) {
                textView.setMaxLines(Integer.MAX_VALUE);
                textView.setEllipsize(null);
            } else {
                textView.setMaxLines(5);
                textView.setEllipsize(TextUtils.TruncateAt.END);
            }

            final SpannableStringBuilder textMsg = data.getTextUrlMsg(context);
            textView.setText(textMsg);
            // Exactly five lines means the item sits at the cap. If the text runs past
            // lastCharacterOffset, part of it is hidden and the label offers more. More than five
            // lines means the item is the expanded, uncapped one, so the label offers collapse.
            // Fewer than five lines leaves the label hidden.
            textView.setCallback(new SpannableTextView.LineCountCallback() {
                @Override
                public void onLineCount(int lines, long lastCharacterOffset) {
                    if (lines == 5) {
                        if (textMsg.length() > lastCharacterOffset) {
                            // count the links that are cut off by the collapsed text
                            int y = 0;
                            int index = urlIndexList.get(y);
                            while (lastCharacterOffset > index && y < urlList.size()) {
                                y++;
                                if (y < urlIndexList.size()) {
                                    index = urlIndexList.get(y);
                                }
                            }
                            moreView.setVisibility(View.VISIBLE);
                            moreView.setCompoundDrawables(arrowDownDrawable, null, null, null);
                            if (y < urlList.size()) {
                                moreView.setText(context.getString(R.string.group_msg_search_link_more,
                                        urlList.size() - y));
                            } else {
                                moreView.setText(context.getString(R.string.group_msg_search_link_all_msg));
                            }
                        }
                    } else if (lines > 5) {
                        moreView.setVisibility(View.VISIBLE);
                        moreView.setCompoundDrawables(arrowUpDrawable, null, null, null);
                        moreView.setText(context.getString(R.string.group_msg_search_link_collapse_msg));
                    }
                }
            });
            // Taps on LinkSpans are resolved by hand. A release more than 300 ms after the down is
            // ignored. Otherwise the touch point is mapped to a line and a character offset, and
            // the first LinkSpan at that offset handles the click. Returning false in every other
            // case lets the TextView's own handling, including its long click, go ahead.
            textView.setOnTouchListener(new View.OnTouchListener() {
                // Time of the most recent ACTION_DOWN, kept per listener so that the release can
                // measure how long the press lasted.
                long startTime = 0;

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    int action = event.getAction();
                    int x;
                    int y;
                    if (action == MotionEvent.ACTION_DOWN) {
                        startTime = System.currentTimeMillis();
                    }
                    TextView widget = (TextView) v;
                    CharSequence text = widget.getText();
                    // Only SpannedString text is inspected; any other text falls through to return
                    // false.
                    if (text instanceof SpannedString) {
                        if (action == MotionEvent.ACTION_UP) {
                            if (System.currentTimeMillis() - startTime > 300) {
                                return false;
                            }
                            x = (int) event.getX();
                            y = (int) event.getY();

                            // Removing padding and adding scroll turns view coordinates into
                            // layout coordinates. A tap at x=50 with a left padding of 16 and no
                            // scroll becomes layout x=34.
                            x -= widget.getTotalPaddingLeft();
                            y -= widget.getTotalPaddingTop();

                            x += widget.getScrollX();
                            y += widget.getScrollY();
                            Layout layout = widget.getLayout();
                            int line = layout.getLineForVertical(y);
                            int off = layout.getOffsetForHorizontal(line, x);
                            SpannedString buffer = (SpannedString) text;
                            LinkSpan[] spans = buffer.getSpans(off, off, LinkSpan.class);

                            if (spans.length != 0) {
                                spans[0].onClick(widget);
                                return true;
                            }
                        }
                    }
                    return false;
                }
            });
            // getAdapterPosition is used instead of the bound position so the toggle acts on the
            // row's current slot. Tapping the expanded item collapses it. Tapping any other item
            // expands that one and rebinds the previously expanded row, so only one item is ever
            // open.
            moreView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (selectedPosition == getAdapterPosition()) {
                        selectedPosition = -1;
                        notifyItemChanged(getAdapterPosition());
                    } else {
                        int last = selectedPosition;
                        selectedPosition = getAdapterPosition();
                        notifyItemChanged(last);
                        notifyItemChanged(selectedPosition);
                    }
                }
            });
            // Long presses on the text and on its root both report through the adapter's listener
            // and return true, so the event is consumed.
            textView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    PictureWallAdapter.this.itemEvent.onItemLongClick(position, data);
                    return true;
                }
            });
            textRoot.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    PictureWallAdapter.this.itemEvent.onItemLongClick(position, data);
                    return true;
                }
            });
        }
    }
}
