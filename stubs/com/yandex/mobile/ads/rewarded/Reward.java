// Stand-in for the Yandex Mobile Ads SDK (see README.md).
package com.yandex.mobile.ads.rewarded;

/**
 * Has no amount or type, unlike the SDK's Reward.
 */
public class Reward {
}
