/*
 * A Robolectric test that builds Glide from the test application and checks the decode format its
 * configuration ended up with.
 */
package com.bumptech.glide;

import static org.junit.Assert.assertEquals;

import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** In Glide's package to read the decode format that Glide was built with. */
@RunWith(RobolectricTestRunner.class)
public class GlideConfigurationTest {
    /**
     * Glide.get creates the singleton on its first call, and the modules are applied at that
     * point.
     */
    @Test
    public void glideAppliesTheManifestModule() {
        // Glide's own default is PREFER_RGB_565: the module registered in the manifest changes it
        assertEquals(DecodeFormat.PREFER_ARGB_8888, Glide.get(RuntimeEnvironment.getApplication()).getDecodeFormat());
    }
}
