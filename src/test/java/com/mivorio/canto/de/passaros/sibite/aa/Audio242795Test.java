/*
 * Runs the SectionScreenTest checks under Robolectric for the section that section() names,
 * "242795".
 */
package com.mivorio.canto.de.passaros.sibite.aa;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio242795Test extends SectionScreenTest {
    @Override
    protected String section() {
        return "242795";
    }
}
