/*
 * Saves ATX00S_1 through the DeviceConfigManager singleton, then overwrites the in-memory type
 * with None. load has to bring back the saved type rather than keep the current field.
 */
package com.ellevio.lib.system.device;

import static org.junit.Assert.assertEquals;

import com.ellevio.lib.system.device.type.RfidModuleType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeviceConfigManagerTest {

    @Test
    public void savedModuleTypeLoadsBack() {
        DeviceConfigManager manager = DeviceConfigManager.getInstance();
        manager.setRfidType(RfidModuleType.ATX00S_1);
        manager.save();

        manager.setRfidType(RfidModuleType.None);
        manager.load();
        assertEquals(RfidModuleType.ATX00S_1, manager.getRfidType());
    }
}
