package com.dratetro.workgroup.diagnostics.logging;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class LogPurgeStrategyTest
{
    @TempDir
    Path logDir;

    @Test
    public void maxFileCountDeletesTheOldestFilesBeyondTheCount() throws Exception
    {
        List<String> names = new ArrayList<String>();
        for ( int i = 0; i < 5; i++ )
        {
            String name = "log" + i + ".xml";
            Files.writeString( logDir.resolve( name ), "record " + i );
            names.add( name );
        }

        List<String> kept = new MaxFileCountLogPurgeStrategy( 2 ).purge( logDir.toFile(), names );

        assertEquals( List.of( "log3.xml", "log4.xml" ), kept );
        assertFalse( new File( logDir.toFile(), "log0.xml" ).exists() );
        assertTrue( new File( logDir.toFile(), "log4.xml" ).exists() );
    }
}
