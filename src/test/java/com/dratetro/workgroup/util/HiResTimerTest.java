package com.dratetro.workgroup.util;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class HiResTimerTest
{
    @Test
    void mainNeedsTheNativeLibrary()
    {
        // wgframework is a Windows library that isn't built here: loading the class fails
        UnsatisfiedLinkError e = assertThrows(UnsatisfiedLinkError.class, () -> HiResTimer.main(new String[0]));
        // The message must name the library, so a link error about anything else fails the test.
        assertTrue(e.getMessage().contains("wgframework"), e.getMessage());
    }
}
