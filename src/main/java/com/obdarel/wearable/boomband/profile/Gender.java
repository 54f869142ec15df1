/*
 * Enumerates the gender values a user profile can hold.
 */
package com.obdarel.wearable.boomband.profile;

/**
 * 用户性别的取值。
 */
public enum Gender {
    male,
    female,

    /**
     * 未知的、不可用的。
     */
    NA
}
