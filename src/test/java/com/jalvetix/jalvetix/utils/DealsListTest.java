package com.jalvetix.jalvetix.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.jalvetix.jalvetix.AppTest;
import com.jalvetix.jalvetix.util.model.Deal;

import org.junit.Test;

import java.util.ArrayList;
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

    @Test
    public void aParentWithOneProductIsKeptAsThatProductWithTheParentsTimeLeft() {
        long now = new Date().getTime() + MINUTE / 2;
        DealsList.getInstance().addDeals(Arrays.asList(parent(1, now + 4 * HOUR + 15 * MINUTE)));
        assertEquals("11", DealsList.getInstance().getDealById("1").getProductId());
        assertEquals("4h 15m", DealsList.getInstance().getDealById("1").getDealTime());

        // The same deal comes again from a list with more detail.
        Deal again = parent(2, now + 4 * HOUR + 15 * MINUTE);
        DealsList.getInstance().addDeals(Arrays.asList(again));
        assertEquals("11", DealsList.getInstance().getDealById("1").getProductId());
        assertSame(again, DealsList.getInstance().getDealById("1").getParent());
    }

    /** Deal 1 with its one product, 11, at the detail level given. */
    private static Deal parent(int detail, long end) {
        Deal parent = deal("1", end);
        parent.setNivellDetall(detail);
        Deal child = new Deal();
        child.setProductId("11");
        parent.setChildProducts(new ArrayList<>(Arrays.asList(child)));
        return parent;
    }

    private static Deal deal(String productId, long end) {
        Deal deal = new Deal();
        deal.setProductId(productId);
        deal.setEndDate(new Date(end));
        return deal;
    }
}
