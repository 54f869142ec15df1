/*
 * Estimates walking distance and burned calories from a step count, using the gender and weight
 * stored in the profile preferences. Distance comes from a stride length chosen by gender.
 * Calories multiply that distance by the stored weight and by a kCal per km per kg factor, which
 * is averaged from the weight-class tables. Any missing input yields -1 instead of a value.
 */
package com.obdarel.wearable.boomband.util;

import android.content.Context;

import com.obdarel.wearable.boomband.preference.ProfilePreference;
import com.obdarel.wearable.boomband.profile.Gender;

public class SportsIndexCalcUtil {
    /**
     * A negative value means the factor has not been computed yet. The first call to
     * getCaloriesPerKmKg replaces it.
     */
    public static float sCaloriesPerKmKg = -1.0f;
    public static int[] pounds = {100, 120, 140, 160, 180, 200, 220, 250, 275, 300};
    public static float[] caloriesPerMiles = {57f, 68f, 80f, 85.5f, 91f, 102f, 114f, 125f, 142f, 156f, 170f};
    public static float Km_Miles = 1.609344f;
    public static float Pounds_Kg = 0.45359236f;

    /**
     * @return kCal
     */
    public static int getCaloriesFromSteps(Context context, int stepCount) {
        int caloriesPerTotal = -1;
        // Returns -1 when the context is null, the step count is not positive, the gender is
        // unknown, or the stored weight is not positive.
        if (context != null && stepCount > 0) {
            float distanceKilometers = getDistanceFromSteps(context, stepCount);
            if (distanceKilometers > 0) {
                float caloriesPerKmKg = getCaloriesPerKmKg();
                if (caloriesPerKmKg > 0) {
                    int weight = ProfilePreference.getInstance(context).getWeight();
                    if (weight > 0) {
                        // For example, 70 kg and 0.75 km give 52.5 times the factor. The int cast
                        // drops the fraction.
                        caloriesPerTotal = (int) (weight * distanceKilometers * caloriesPerKmKg);
                    }
                }
            }
        }

        return caloriesPerTotal;
    }

    public static float getDistanceFromSteps(Context context, int stepCount) {
        float distanceKilometers = -1;
        if (context != null && stepCount > 0) {
            Gender gender = ProfilePreference.getInstance(context).getGender();
            // For NA or any other gender the distance stays -1, so no calories are computed.
            if (Gender.NA != gender) {
                if (Gender.male == gender) {
                    // A 0.75 m stride, so 1000 steps give 0.75 km.
                    distanceKilometers = 0.75f * stepCount / 1000f;
                } else if (Gender.female == gender) {
                    distanceKilometers = 0.65f * stepCount / 1000f;
                }
            }
        }

        return distanceKilometers;
    }
    /**
     * Averages the calories per mile of each weight class, converted per km and per kg.
     *
     * @return kCal/Km/Kg
     */
    public static float getCaloriesPerKmKg() {
        if (sCaloriesPerKmKg < 0) {
            float caloriesPerKmKgTotal = 0;
            for (int i=0; i<pounds.length; i++) {
                // For the first class this is 57 / (100 × 1.609344 × 0.45359236) ≈ 57 / 73.0 ≈
                // 0.78.
                caloriesPerKmKgTotal += (caloriesPerMiles[i] / (pounds[i] * Km_Miles * Pounds_Kg));
            }
            sCaloriesPerKmKg = caloriesPerKmKgTotal / pounds.length;
        }

        return sCaloriesPerKmKg;
    }
}
