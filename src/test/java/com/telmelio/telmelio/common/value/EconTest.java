/*
 * Checks the economy formulas in Econ as pure functions, with no server: the rocket multiplier
 * curve and its inverse, the colours, labels, weights and payouts of the 42-cell casino wheel, and
 * the daily ad pay schedule.
 */
package com.telmelio.telmelio.common.value;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;

class EconTest {

    @Test
    void rocketTimeIsTheInverseOfAGrowingCurve() {
        // The curve starts at x1 at second 0.
        assertEquals(1.0, Econ.rocketMult(0), 1e-12);
        assertEquals(0.0, Econ.rocketTime(1.0), 1e-12); // an instant crash ends at second 0
        for (double m : new double[] {1.1, 1.94, 37.5, Econ.ROCKET_CAP})
            assertEquals(m, Econ.rocketMult(Econ.rocketTime(m)), 1e-9 * m);
        double prev = Econ.rocketMult(1) - Econ.rocketMult(0);
        // Each one-second rise must be larger than the one before, so over the first minute the
        // curve is convex, not just increasing.
        for (int s = 1; s < 60; s++) { // rises, and faster every second
            double step = Econ.rocketMult(s + 1) - Econ.rocketMult(s);
            assertTrue(step > prev, "at second " + s);
            prev = step;
        }
    }

    @Test
    void casinoWheelHasTwoGreensAndFairlyWeightedNumbers() {
        int[] count = new int[3];
        double total = 0, red = 0;
        Set<String> labels = new HashSet<>();
        // Colour 0 counts as red and colour 2 as green; with 20 red and 20 of colour 1, the two
        // greens are the cells labelled 0 and 00.
        for (int c = 0; c < 42; c++) {
            count[Econ.cellColor(c)]++;
            labels.add(Econ.cellLabel(c));
            total += Econ.cellWeight(c);
            if (Econ.cellColor(c) == 0) red += Econ.cellWeight(c);
            String l = Econ.cellLabel(c);
            // Number payouts: 0 pays 25, 00 pays 50, and every other number pays 20.
            assertEquals(l.equals("0") ? 25 : l.equals("00") ? 50 : 20, Econ.numberMult(c), l);
            assertEquals(l.startsWith("0"), Econ.cellColor(c) == 2, l);
        }
        assertEquals(20, count[0]);
        assertEquals(20, count[1]);
        assertEquals(42, labels.size());
        // Red's share of the total weight, doubled, must sit between 0.9 and 1.
        assertTrue(red * 2 / total < 1 && red * 2 / total > 0.9, "red pays x2 with a small house edge");
        // Every number bet returns the same share of the stake, 0 and 00 included.
        for (int c = 0; c < 42; c++)
            assertEquals(20 / total, Econ.cellWeight(c) * Econ.numberMult(c) / total, 1e-12);
    }

    @Test
    void adPayGrowsTenPercentOfTheFirstDayPerDay() {
        // Day 1 pays the base amount; day 11 is ten days later at 10% of day 1 each, so it pays
        // twice day 1.
        long first = Econ.adPay(3, 2);
        assertEquals(first, Econ.adPayDay(3, 2, 1));
        assertEquals(Math.round(first * 2.0), Econ.adPayDay(3, 2, 11));
        // Pay rises with the second argument: 1 pays less than 2, which pays less than 3.
        assertTrue(Econ.adPay(3, 1) < first && first < Econ.adPay(3, 3));
    }
}
