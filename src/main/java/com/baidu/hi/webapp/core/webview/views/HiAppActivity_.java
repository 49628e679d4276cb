package com.baidu.hi.webapp.core.webview.views;

/** The name the app's screens start the web screen under. */
public class HiAppActivity_ extends HiAppActivity {
}
