/*
 * Checks how the ATX00S1 register parameter classes pack their fields into one register value and
 * read them back out, using the bit positions the expected values imply.
 */
package com.ellevio.lib.dev.rfid.module.atx00s1.param;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ellevio.lib.dev.rfid.module.atx00s1.type.HstQueryCfgSel;
import com.ellevio.lib.dev.rfid.module.atx00s1.type.HstQueryCfgSession;
import com.ellevio.lib.dev.rfid.module.atx00s1.type.HstQueryCfgTarget;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RegisterPackingTest {

    @Test
    public void queryCfgPacksTargetSessionAndSel() {
        HstQueryCfgParam query = new HstQueryCfgParam();
        // The default is session 2 at bit 5, which is 64.
        assertEquals(2 << 5, query.getValue());
        query.setTarget(HstQueryCfgTarget.B);
        query.setSession(HstQueryCfgSession.S1);
        query.setSel(HstQueryCfgSel.SL);
        // Target B is bit 4, session S1 is 1 at bit 5 and SL is 3 at bit 7: 16 + 32 + 384 = 432.
        assertEquals(1 << 4 | 1 << 5 | 3 << 7, query.getValue());

        query.setValue(2 << 7 | 2 << 5 | 1 << 4);
        assertEquals(HstQueryCfgTarget.B, query.getTarget());
        assertEquals(HstQueryCfgSession.S2, query.getSession());
        assertEquals(HstQueryCfgSel.NotSL, query.getSel());
    }

    @Test
    public void inventoryCfgAndAlgorithmsPackTheirFields() {
        HstInvCfgParam cfg = new HstInvCfgParam();
        cfg.setValue(0);
        cfg.setAlgorithm(3);
        cfg.setMatchRep(1);
        cfg.setAutoSel(true);
        // Algorithm 3 in the low bits, match repeat 1 at bit 6 and auto-select at bit 14 give 3 +
        // 64 + 16384 = 16451.
        assertEquals(3 | 1 << 6 | 1 << 14, cfg.getValue());
        // Bit 15 is the disable flag. 0x41 is 64 + 1, so match repeat 1 and algorithm 1.
        cfg.setValue(1 << 15 | 0x41);
        assertTrue(cfg.isDisable());
        assertEquals(1, cfg.getAlgorithm());
        assertEquals(1, cfg.getMatchRep());

        HstInvAlg0Param alg0 = new HstInvAlg0Param();
        alg0.setValue(0xFFF04321);
        assertEquals(1, alg0.getStartQ());
        assertEquals(2, alg0.getMaxQ());
        assertEquals(3, alg0.getMinQ());
        assertEquals(4, alg0.getTMult());
        // Each nibble from the bottom is startQ, maxQ, minQ and tMult. The bits above bit 19 are
        // dropped from the stored value.
        assertEquals(0x04321, alg0.getValue());

        HstInvAlg2Param alg2 = new HstInvAlg2Param();
        alg2.setFlipAb(5);
        // Only the low bit of 5 is kept.
        assertEquals(1, alg2.getValue());
    }
}
