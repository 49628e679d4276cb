package com.baidu.hi.file.bos;

/**
 * Codes must stay unique because parse returns the first match. FileTypeMatcher.getFileType never
 * yields DOCUMENT, FOLDER, NOT_FOLDER or ALL.
 */
public enum FileType {
    UNKNOWN(0),    //未知
    DOCUMENT(1),   //文档类型
    IMAGE(2),      //图片
    MUSIC(3),      //音频
    VIDEO(4),      //视频
    ZIP(5),        //zip/rar压缩文件
    APK(6),        //apk安装文件
    OTHERS(7),     //其它文件
    FOLDER(8),     //文件夹
    NOT_FOLDER(9), //非文件夹
    ALL(10),      //不区分类型
    TXT(11),      //txt
    WORD(12),       //word doc/docx/wps/dot/dotx
    EXCEL(13),       //excel xls/xlsx/et/xlt/xltx/csv
    PPT(14),       //ppt ppt/pptx/pot/pps/dps/potx/ppsx
    PDF(15),       //pdf pdf
    PS(16),       //ps 后缀名为.psd
    AI(17),       //ai  	后缀名为 .eps
    AE(18),       //ae	后缀名为 .aep
    PAGES(19),       //pages  .pages
    NUMBER(20),       //number  .number
    KEY(21),       //key  .key
    AXURE(22);       //axure  .rp



    private final int code;

    public int getCode() {
        return this.code;
    }

    private FileType(int code) {
        this.code = code;
    }

    /**
     * An unmatched code returns UNKNOWN rather than OTHERS.
     */
    public static FileType parse(int code) {
        FileType[] constants = values();
        int count = constants.length;
        for (int j = 0; j < count; ++j) {
            FileType type = constants[j];
            if (type.getCode() == code)
                return type;
        }
        return UNKNOWN;
    }

}
