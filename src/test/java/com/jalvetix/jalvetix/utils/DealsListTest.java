package com.jalvetix.jalvetix.utils;

import static org.junit.Assert.assertEquals;

import com.jalvetix.jalvetix.AppTest;
import com.jalvetix.jalvetix.util.model.Deal;

import org.junit.Test;

import java.util.Arrays;
import java.util.Date;

/** The deals cache: the time left that the deal lists show, as it sets it on the deals it receives. */
public class DealsListTest extends AppTest {

    private static final long MINUTE = 60 * 1000L;
    private static final long HOUR = 60 * MINUTE;
    private static final long DAY = 24 * HOUR;

    @Test
    public void addedDealsShowTheTimeLeftUntilTheyEnd() {
        // Half a minute more, so that the minutes shown do not depend on when addDeals reads the clock.
        long now = new Date().getTime() + MINUTE / 2;
        DealsList.getInstance().addDeals(Arrays.asList(
                deal("1", now + 3 * DAY + 5 * HOUR + 30 * MINUTE),
                deal("2", now + 4 * HOUR + 15 * MINUTE),
                deal("3", now - 2 * HOUR)));
        assertEquals("3 días 5h 30m", DealsList.getInstance().getDealById("1").getDealTime());
        assertEquals("4h 15m", DealsList.getInstance().getDealById("2").getDealTime());
        assertEquals("0h 0m", DealsList.getInstance().getDealById("3").getDealTime());
    }

    private static Deal deal(String productId, long end) {
        Deal deal = new Deal();
        deal.setProductId(productId);
        deal.setEndDate(new Date(end));
        return deal;
    }
}
