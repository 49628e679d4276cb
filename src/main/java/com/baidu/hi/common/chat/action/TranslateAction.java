/*
 * Switches a message between its translation and its original. When the translation is shown, it
 * sets ACTIVE_SHOW_ORIGINAL and refreshes the list. Otherwise it counts translate clicks in
 * preferences, may show an auto-translate tip, and asks TranslateLogic to translate the item.
 */
package com.baidu.hi.common.chat.action;

import com.baidu.hi.common.PreferenceUtil;
import com.baidu.hi.common.chat.listitem.BaseChatListItem;
import com.baidu.hi.entity.ChatInformation;
import com.baidu.hi.logic.TranslateLogic;

public class TranslateAction implements ChatItemAction {

    private final BaseChatListItem listItem;
    private final ChatInformation chatInformation;
    /**
     * Holds the isShowTranslatedView argument and picks the branch in onClick.
     */
    private final boolean showOriginal;

    public TranslateAction(BaseChatListItem _listItem,
                           ChatInformation ci,
                           String content,
                           boolean isShowTranslatedView) {
        listItem = _listItem;
        chatInformation = ci;
        showOriginal = isShowTranslatedView;
    }

    @Override
    public void onClick() {
        // Going back to the original only happens when the list view and its adapter exist.
        // Otherwise the branch below translates instead.
        if (showOriginal && listItem.getChatListView() != null &&
                listItem.getChatListView().getListAdapter() != null) {
            TranslateLogic.getInstance().setState(chatInformation.getMsgKey(), TranslateLogic.State.ACTIVE_SHOW_ORIGINAL);
            // Rebinding hides the translation, since the state no longer reads SUCCESS.
            listItem.getChatListView().getListAdapter().notifyDataSetChanged();
        } else {
            // The count stops growing at 3. At 2 with auto-translate flag 0, the tip is shown and
            // 3 is stored. At 2 with any other flag, it rises to 3 without the tip, and at 3 or
            // more it is left alone.
            int translateCount = PreferenceUtil.getTranslateCount();
            if (translateCount == 2 && PreferenceUtil.getAutoTranslateFlag() == 0) {
                TranslateLogic.getInstance().showAutoTranslateTip(chatInformation);
                translateCount = translateCount + 1;
                PreferenceUtil.setTranslateCount(translateCount);
            } else if (translateCount < 3) {
                translateCount = translateCount + 1;
                PreferenceUtil.setTranslateCount(translateCount);
            }
            // Translation runs on every pass through this branch, whatever happened to the count.
            TranslateLogic.getInstance().translate(listItem, chatInformation, true);
        }
    }
}
