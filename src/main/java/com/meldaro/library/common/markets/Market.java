package com.meldaro.library.common.markets;

/**
 * The stores an app can be published in. linkPrefix opens the store app; when no store app can
 * take the link, AppUtils.goToMarket swaps linkPrefix for webLinkPrefix and opens the browser, so
 * "market://details?id=com.app" becomes "https://play.google.com/store/apps/details?id=com.app".
 * alternativeLinkToAllApps is followed by a package name.
 */
public enum Market {
    GOOGLE_PLAY("market://", "https://play.google.com/store/apps/", "market://details?id="),
    AMAZON("amzn://apps/android?", "https://www.amazon.com/gp/mas/dl/android?", "amzn://apps/android?p="),
    CHINA("market://details?id=", "https://sj.qq.com/myapp/detail.htm?apkName=", "market://details?id="),
    SAMSUNG_STORE("samsungapps://ProductDetail/", "https://galaxystore.samsung.com/detail/", "samsungapps://ProductDetail/");

    public final String linkPrefix;
    public final String webLinkPrefix;
    public final String alternativeLinkToAllApps;

    Market(String linkPrefix, String webLinkPrefix, String alternativeLinkToAllApps) {
        this.linkPrefix = linkPrefix;
        this.webLinkPrefix = webLinkPrefix;
        this.alternativeLinkToAllApps = alternativeLinkToAllApps;
    }
}
