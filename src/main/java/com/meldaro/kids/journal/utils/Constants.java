package com.meldaro.kids.journal.utils;

import com.meldaro.library.common.markets.Market;

public final class Constants {

    private Constants() {
    }

    /**
     * The store this build is published in. AppUtils.isGooglePlay/isAmazon/isChina and the market
     * links read it.
     */
    public static final Market MARKET = Market.GOOGLE_PLAY;
}
