package com.baidu.hi.emoji;

/**
 * Emoji tables of the expression panel. The default page holds Unicode emoji, drawn by the system
 * font, so it needs no images. The picture sets (bc, tb) and the old/new expression-message tables
 * come with image assets ("bemoji/"); without those assets shipped they are empty.
 */
public final class EmojiData {
    public static final String[] defaultCodes = {
            "\uD83D\uDE00", "\uD83D\uDE01", "\uD83D\uDE02", "\uD83D\uDE03", "\uD83D\uDE04", "\uD83D\uDE05",
            "\uD83D\uDE06", "\uD83D\uDE09", "\uD83D\uDE0A", "\uD83D\uDE0B", "\uD83D\uDE0E", "\uD83D\uDE0D",
            "\uD83D\uDE18", "\uD83D\uDE42", "\uD83E\uDD14", "\uD83D\uDE10", "\uD83D\uDE11", "\uD83D\uDE36",
            "\uD83D\uDE44", "\uD83D\uDE0F", "\uD83D\uDE23", "\uD83D\uDE25", "\uD83D\uDE2E", "\uD83D\uDE2A",
            "\uD83D\uDE2B", "\uD83D\uDE34", "\uD83D\uDE0C", "\uD83D\uDE1B", "\uD83D\uDE1C", "\uD83D\uDE12",
            "\uD83D\uDE13", "\uD83D\uDE14", "\uD83D\uDE15", "\uD83D\uDE32", "\uD83D\uDE16", "\uD83D\uDE1E",
            "\uD83D\uDE1F", "\uD83D\uDE24", "\uD83D\uDE22", "\uD83D\uDE2D", "\uD83D\uDE28", "\uD83D\uDE29",
            "\uD83D\uDE2C", "\uD83D\uDE30", "\uD83D\uDE31", "\uD83D\uDE33", "\uD83D\uDE35", "\uD83D\uDE21",
            "\uD83D\uDE20", "\uD83D\uDE37", "\uD83D\uDC4D", "\uD83D\uDC4E", "\uD83D\uDC4C", "\uD83D\uDC4F",
            "\uD83D\uDE4F", "\uD83D\uDCAA", "\u2764\uFE0F", "\uD83D\uDC94", "\uD83C\uDF39", "\uD83C\uDF89"};
    public static final int[] defaultImages = {};
    public static final String[] bcCodes = {};
    public static final int[] bcImages = {};
    public static final String[] bcFileNames = {};
    public static final String[] tbCodes = {};
    public static final int[] tbImages = {};
    public static final String[] tbFileNames = {};
    public static final String[] OLD_EMOJI_TEXTS = {};
    public static final String[] OLD_EMOJI_FILES = {};
    public static final String[] NEW_EMOJI_TEXTS = {};
    public static final String[] NEW_EMOJI_FILES = {};

    private EmojiData() {
    }
}
