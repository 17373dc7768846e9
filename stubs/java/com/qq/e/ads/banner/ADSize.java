// Stand-in for the Tencent GDT ads SDK (not served here): banner sizes.
package com.qq.e.ads.banner;

public enum ADSize {
    BANNER
}
