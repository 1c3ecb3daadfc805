package com.zebra.printer.property;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class MsrManagerTest {

    @Test
    public void msrCommandsMapToTheirModes() {
        for (int mode = 65; mode <= 71; mode++) {
            byte[] command = {0x1D, 0x28, 0x45, 0x03, 0x00, 0x05, (byte) 0x80, (byte) mode};
            assertEquals(mode, MsrManager.getMsrMode(command));
        }
        assertEquals(72, MsrManager.getMsrMode(new byte[] {0x1D, 0x28, 0x45, 0x03, 0x00, 0x05, (byte) 0x80, 0x48}));
        assertEquals(72, MsrManager.getMsrMode(new byte[0]));
    }

    @Test
    public void dataEndingInPartOfAMultiByteSentinelIsNoSwipe() {
        MsrManager msrManager = new MsrManager();
        // sentinel reply for track 1: start "%B", end "?E"
        msrManager.setSentinelCharacter(new byte[] {'7', (byte) 0x81, '1', '%', 'B', 0x1F, '?', 'E', 0}, 1);
        assertFalse(msrManager.handleMsrData("4111%".getBytes()));
        assertFalse(msrManager.handleMsrData("%B4111?".getBytes()));
    }
}
