/*
 * Signing, from the test class that HRBizCertSignHelper admits among its callers.
 */
package kd.hr.hbp.unittest.business.cert;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

import kd.bos.exception.KDBizException;
import kd.hr.hbp.bussiness.cert.HRBizCertSignHelper;

class HRCertCommonHelperTest {

    @Test
    void signsSingleDataAndArraysPairwise() {
        String signed = HRBizCertSignHelper.getSignData("data", "salt");
        // A signature is 64 characters long, the same for the same data and salt, and different
        // when the salt differs.
        assertEquals(64, signed.length());
        assertEquals(signed, HRBizCertSignHelper.getSignData("data", "salt"));
        assertNotEquals(signed, HRBizCertSignHelper.getSignData("data", "pepper"));
        // The array form signs each data item with the salt at the same index.
        assertArrayEquals(new String[]{signed, HRBizCertSignHelper.getSignData("more", "pepper")},
                HRBizCertSignHelper.getSignData(new String[]{"data", "more"}, new String[]{"salt", "pepper"}));
    }

    @Test
    void rejectsUnequalOrMissingArrays() {
        // Arrays of unequal length, or a null data array, are rejected with a KDBizException.
        assertThrows(KDBizException.class, () -> HRBizCertSignHelper.getSignData(new String[]{"a", "b"}, new String[]{"s"}));
        assertThrows(KDBizException.class, () -> HRBizCertSignHelper.getSignData(null, new String[]{"s"}));
    }
}
