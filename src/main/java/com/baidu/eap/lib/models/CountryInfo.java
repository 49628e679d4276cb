package com.baidu.eap.lib.models;

/**
 * One entry of the country calling-code list, e.g. code 86, "中国", "China", "CN".
 */
public class CountryInfo {
    public final int id;
    public final int code;
    public final String nameZh;
    public final String nameEn;
    public final String iso3166;

    public CountryInfo(int id, int code, String nameZh, String nameEn, String iso3166) {
        this.id = id;
        this.code = code;
        this.nameZh = nameZh;
        this.nameEn = nameEn;
        this.iso3166 = iso3166;
    }
}
