/*
 * Checks that getTempDataDirectory is the inspectorskinner folder inside java.io.tmpdir, returned
 * as a path that ends with the file separator.
 */
package com.rentatec.nfs.bos;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;

import org.junit.jupiter.api.Test;

class MobileNavigatorTest {

    @Test
    void tempDataDirectoryLiesInsideTheTempDirectory() {
        File tmp = new File(System.getProperty("java.io.tmpdir"));
        assertEquals(new File(tmp, "inspectorskinner").getPath() + File.separator,
                MobileNavigator.getTempDataDirectory());
    }
}
