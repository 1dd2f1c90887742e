/*
 * Checks that Parameters.getQuery URL-encodes each name and value (space to +, & to %26, = to %3D)
 * and joins the pairs with & in list order.
 */
package com.velsarel.kioskbrowsersec.util;

import android.util.Pair;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class ParametersTest {

    @Test
    public void joinsUrlEncodedPairsWithAmpersands() throws Exception {
        assertEquals("identifier=device+7&eventtype=a%26b%3Dc", Parameters.getQuery(Arrays.asList(
                new Pair<>("identifier", "device 7"), new Pair<>("eventtype", "a&b=c"))));
    }
}
