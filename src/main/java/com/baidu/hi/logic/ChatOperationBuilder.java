/*
 * Collects the buttons for a chat's operation panel through chained add calls, each appending one
 * ChatOperation with a fixed string id, a drawable selector and a string resource, then returning
 * the builder. Only addFileOperation and addVoiceCallOperation depend on the chat type given to
 * the constructor. getOperationLists hands back the list and stores its size in the static COUNT,
 * which getPageNum splits into pages of eight. getPageNum therefore reflects whichever builder
 * last called getOperationLists, and gives 1 from the starting value of 2 before any call.
 */
package com.baidu.hi.logic;

import com.baidu.hi.R;
import com.baidu.hi.entity.ChatOperation;

import java.util.ArrayList;
import java.util.List;

public class ChatOperationBuilder {
    /**
     * Static, so one value is shared by every builder; it changes only in getOperationLists.
     */
    private static int COUNT = 2; // 总个数
    private final List<ChatOperation> list;
    private final int chatType;

    /**
     * Pages hold eight operations, so this is COUNT divided by 8 rounded up: 16 gives 2, 10 gives
     * 1 + 1 = 2, and 0 gives 0 because 0 % 8 == 0 takes the first branch.
     */
    public static int getPageNum() {
        int pageNum = 0;
        if (COUNT % 8 == 0) {
            pageNum = COUNT / 8;
        } else if (COUNT % 8 > 0) {
            pageNum = COUNT / 8 + 1;
        }
        return pageNum;
    }
    /**
     *  构造器
     * @param chatType 会话类型
     */
    public ChatOperationBuilder(int chatType) {
        this.chatType = chatType;
        list = new ArrayList<ChatOperation>();
    }

    /**
     * 添加操作
     * @param id id
     * @param title 标题
     * @param summary 总结
     * @param iconPath 图标路径
     * @param flag flag
     * @param tabType 会话类型
     * @return 类
     */
    public ChatOperationBuilder addOperation(String id, String title, String summary, String iconPath, String flag, long tabType) {
        // Unlike the fixed entries below, every field here comes from the caller, including the
        // tab type.
        list.add(new ChatOperation(id, title, summary, iconPath, flag, tabType));
        return this;
    }

    /**
     *  添加待办
     * @return 类
     */
    public ChatOperationBuilder addTodoOperation() {
        // Uses the three-argument constructor, so no flag string is given, as with the photo,
        // picture, file, location and note entries.
        list.add(new ChatOperation("-4", R.drawable.todo_button_selector, R.string.create_todo));
        return this;
    }

    /**
     * 添加拍摄
     * @return 类
     */
    public ChatOperationBuilder addPhotoOperation() {
        list.add(new ChatOperation("-1", R.drawable.photo_button_selector, R.string.chat_photohraph));
        return this;
    }
    
    /**
     * 添加图片
     * @return 类
     */
    public ChatOperationBuilder addPicOperation() {
        list.add(new ChatOperation("-2", R.drawable.pic_button_selector, R.string.pic));
        return this;
    }

    /**
     * 添加文件
     * @return 对象
     */
    public ChatOperationBuilder addFileOperation() {
        // The id depends on chatType: 2 gives "-7", 6 gives "-8", 1 and 7 share "-12", and any
        // other type falls to "-9"; icon and title are the same in every case.
        switch (chatType) {
            case 2:
                list.add(new ChatOperation("-7", R.drawable.file_button_selector, R.string.file));
                break;
            case 6:
                list.add(new ChatOperation("-8", R.drawable.file_button_selector, R.string.file));
                break;
            case 1:
            case 7:
                list.add(new ChatOperation("-12", R.drawable.file_button_selector, R.string.file));
                break;
            default:
                list.add(new ChatOperation("-9", R.drawable.file_button_selector, R.string.file));
                break;

        }
        return this;
    }

    /**
     * 添加语音呼叫
     * @return 对象
     */
    public ChatOperationBuilder addVoiceCallOperation() {
        // Only types 2 and 6 (id "-5") and type 1 (id "-6") get a voice call entry; any other type
        // adds nothing, but the builder is still returned so a chain keeps working.
        switch (chatType) {
            case 2:
            case 6:
                list.add(new ChatOperation("-5", R.drawable.voice_phone_chat_button_selector, R.string.voice_call));
                break;
            case 1:
                list.add(new ChatOperation("-6", R.drawable.voice_phone_chat_button_selector, R.string.voice_call));
                break;
            default:
                break;

        }
        return this;
    }

    //单聊-呼出
    public ChatOperationBuilder addCallOperation() {
        // Besides the string id "0", the only non-negative one here, this entry also gets a view
        // resource id through setId after construction.
        ChatOperation operation = new ChatOperation("0", R.drawable.voice_phone_chat_button_selector, R.string.call);
        operation.setId(R.id.tips_chat_operation_call);
        list.add(operation);
        return this;
    }

    /**
     * 添加红包操作
     * @return 调用者
     */
    public ChatOperationBuilder addLuckyMoneyOperation() {
        list.add(new ChatOperation("-10", R.drawable.lucky_money_chat_button_selector, R.string.lucky_money, "flag_op_grid_luckmoney"));
        return this;
    }

    /**
     * 添加名片操作
     * @return 调用者
     */
    public ChatOperationBuilder addVCardOperation() {
        list.add(new ChatOperation("-11", R.drawable.card_selector, R.string.vcard_op, "flag_op_grid_vcard"));
        return this;
    }

    public ChatOperationBuilder addReceiptOperation() {
        // Same pattern as addCallOperation: a flag string in the constructor plus a view id set
        // afterwards.
        ChatOperation operation = new ChatOperation("-14", R.drawable.receipt_selector, R.string.receipt_op, "flag_op_receipt");
        operation.setId(R.id.tips_chat_operation_receipt);
        list.add(operation);
        return this;
    }

    /**
     * 添加求红包操作
     * @return 调用者
     */
    public ChatOperationBuilder addLikeLuckyMoneyOperation() {
        list.add(new ChatOperation("-15", R.drawable.like_lucky_money_selector, R.string.lucky_money_type_like_aio, "flag_op_like_luckmoney"));
        return this;
    }

    /**
     * 添加语音输入操作
     * @return 调用者
     */
    public ChatOperationBuilder addVoiceInputOperation() {
        ChatOperation operation = new ChatOperation("-16", R.drawable.chat_operation_voice_selector, R.string.operation_voice_input, "flag_op_voice_input");
        operation.setId(R.id.tips_chat_operation_voice);
        list.add(operation);
        return this;
    }

    public ChatOperationBuilder addLocationOperation() {
        list.add(new ChatOperation("-17", R.drawable.chat_operation_location_selector, R.string.operation_send_location));
        return this;
    }

    public ChatOperationBuilder addNoteOperation() {
        list.add(new ChatOperation("-18", R.drawable.chat_operation_note_selector, R.string.notes));
        return this;
    }

    /**
     * @return 操作列表
     */
    public List<ChatOperation> getOperationLists() {
        // Returns the builder's own list rather than a copy, so operations added later still
        // appear in it, while COUNT keeps the size taken here until this is called again.
        COUNT = list.size();
        return list;
    }
}
