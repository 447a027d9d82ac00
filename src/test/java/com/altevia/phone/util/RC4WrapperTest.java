package com.altevia.phone.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class RC4WrapperTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final RC4Wrapper rc4 = new RC4Wrapper();

    @Test
    public void decodeFileNeedsTheHeaderAndAppends() throws Exception {
        File plain = folder.newFile("plain");
        File packed = folder.newFile("packed");
        File target = folder.newFile("target");
        Files.write(plain.toPath(), "WMS!print(1)".getBytes());
        Files.write(packed.toPath(), "WMS!".getBytes());
        assertEquals(0, rc4.DecodeFile(plain.getPath(), packed.getPath()));

        Files.write(target.toPath(), "-- head\n".getBytes());
        assertEquals(0, rc4.DecodeFile(packed.getPath(), target.getPath()));
        assertEquals("-- head\nprint(1)", new String(Files.readAllBytes(target.toPath())));

        assertEquals(-2, rc4.DecodeFile(target.getPath(), target.getPath()));
        assertEquals("-- head\nprint(1)", new String(Files.readAllBytes(target.toPath())));
        assertEquals(-3, rc4.DecodeFile(folder.getRoot() + "/none", target.getPath()));
    }

    @Test
    public void httpBuffersAreTheServiceProtocolsRc4() throws Exception {
        byte[] encoded = rc4.ecodeHttpBuffer("{\"error\": \"NONE\"}");
        assertArrayEquals(StandInServer.rc4("{\"error\": \"NONE\"}".getBytes()), encoded);
        assertArrayEquals(encoded, rc4.ecodeHttpBuffer("{\"error\": \"NONE\"}".getBytes(), 17));
        assertEquals("{\"error\": \"NONE\"}", new String(rc4.DecodeHttpBuffer(encoded, encoded.length)));
    }
}
