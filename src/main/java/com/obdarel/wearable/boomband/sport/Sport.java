/*
 * Holds one day's list of sport details and derives step, calorie and distance totals from them
 * lazily. Each total getter calls compute only when its cached value reads zero, and one compute
 * call fills all three totals at once.
 */
package com.obdarel.wearable.boomband.sport;

import java.util.List;

public class Sport {

    private String date;
    private int totalSteps;
    private float totalCalories;
    private float totalDistance;
    private List<SportDetail> sportDetails;

    public Sport(String date, List<SportDetail> sportDetails) {
        this.date = date;
        this.sportDetails = sportDetails;
    }

    public String getDate() {
        return date;
    }

    public int getTotalSteps() {
        // A total that really sums to zero stays zero, so every such call walks the whole list
        // again.
        if (0 == totalSteps) {
            compute();
        }
        return totalSteps;
    }

    public float getTotalCalories() {
        if (0 == totalCalories) {
            compute();
        }
        return totalCalories;
    }

    public float getTotalDistance() {
        if (0 == totalDistance) {
            compute();
        }
        return totalDistance;
    }

    public List<SportDetail> getSportDetails() {
        return sportDetails;
    }

    private void compute() {
        // Totals are recomputed from scratch so repeated calls don't add them up twice
        totalSteps = 0;
        totalCalories = 0;
        totalDistance = 0;
        // With a null date or detail list the totals stay zero; for example, new Sport(null,
        // list).getTotalSteps() returns 0 whatever the list holds.
        if (date != null && sportDetails != null) {
            for (SportDetail detail : sportDetails) {
                totalSteps += detail.getSteps();
                totalCalories += detail.getCalories();
                totalDistance += detail.getDistance();
            }
        }
    }
}
