/*
 * Checks the factor and remedy name providers. Seeded names are found by id, and an unknown id
 * gives null. A factor name added through the provider can be read, renamed and deleted through
 * its item URI, and getName follows each change.
 */
package com.mivolia.providers.factors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import com.mivolia.providers.remedies.RemediesContract;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FactorNamesTest {

    // J25: the factors and remedies providers come seeded with the predefined names, take new
    // ones and give each name by id.
    @Test
    public void namesByIdFromSeededProviders() {
        Context ctx = RuntimeEnvironment.getApplication();
        ContentResolver cr = ctx.getContentResolver();
        // Ids 1 and 4 are seeded rows, present without any insert in this test.
        assertEquals("Alcohol", FactorNames.getName(ctx, 1));
        assertEquals("Stop smoking", RemediesContract.getName(ctx, 4));
        assertNull(RemediesContract.getName(ctx, 99));

        ContentValues v = new ContentValues();
        v.put("factor", "Late dinner");
        // The returned item URI carries the new row's id, read by parseId and reused for the
        // update and delete.
        Uri added = cr.insert(FactorNames.authorityUri(FactorNames.getAuthority(ctx)), v);
        assertEquals("Late dinner", FactorNames.getName(ctx, ContentUris.parseId(added)));
        v.put("factor", "Late meal");
        assertEquals(1, cr.update(added, v, null, null));
        assertEquals("Late meal", FactorNames.getName(ctx, ContentUris.parseId(added)));
        assertEquals(1, cr.delete(added, null, null));
        // After the delete, the lookup gives null, as for an id that never existed.
        assertNull(FactorNames.getName(ctx, ContentUris.parseId(added)));
    }
}
