package com.baidu.hi.activities;

/** Global search over the apps only (the recent records and results show apps alone). */
public class GlobalSearchEappActivity extends GlobalSearchActivity {
}
