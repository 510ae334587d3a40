package com.dalmelia.apdemo.util;

public class CallbackConfig {
    /** Current language, set by Utils.SetCurrLang: 0 simplified Chinese, 1 English, 2 traditional Chinese. */
    public static int CurrLang = 1;
}
