/*
 * Writes a box configuration with IOTools in the order ConfigBuilder reads it: box type and
 * serial, WWNN, one LSS and two volumes. It then checks the parsed ESSConfig, and checks that the
 * same stream cut 3 bytes short throws ConfigBuildException.
 */
package com.ibm.ess.api.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.ess.api.tools.IOTools;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class ConfigBuilderTest {

  @Test
  void buildsTheBoxWithItsLssAndVolumes() throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    IOTools.writeStringToOutput(out, "2107");
    IOTools.writeStringToOutput(out, "75ABC01");
    IOTools.writeStringToOutput(out, "961");
    IOTools.writeLongToOutput(out, 0x5005076303FFC1A5L);
    IOTools.writeIntToOutput(out, 3);
    IOTools.writeStringToOutput(out, "75");
    IOTools.writeIntToOutput(out, 1);
    IOTools.writeIntToOutput(out, 0x10);
    IOTools.writeIntToOutput(out, 0xFF10);
    IOTools.writeIntToOutput(out, 0);
    IOTools.writeIntToOutput(out, 2);
    // Volumes are written as 5 then 1, and getFirstVolumeNumber still reports 1. Only volume 5
    // carries the alias flag, and each capacity is 1024 times the volume number.
    for (int vol : new int[] { 5, 1 }) {
      IOTools.writeIntToOutput(out, vol);
      IOTools.writeStringToOutput(out, "SER" + vol);
      IOTools.writeStringToOutput(out, "VOL" + vol);
      IOTools.writeIntToOutput(out, VolumeConfig.TYPE_FB_512);
      IOTools.writeLongToOutput(out, 1024L * vol);
      IOTools.writeIntToOutput(out, vol == 5 ? ConfigBuilder.VOLUME_FLAG_ALIAS : 0);
    }

    ESSConfig config = ConfigBuilder.buildESSConfiguration(out.toByteArray());
    assertEquals("2107.75ABC01", config.getEssName());
    assertEquals(0x5005076303FFC1A5L, config.getMachineWWNN());
    LSSConfig lss = config.getLss(0x10);
    assertEquals(0xFF10, lss.getSSID());
    assertEquals(1, lss.getFirstVolumeNumber());
    // For this LSS, whose volumes are TYPE_FB_512, getCcwLssDeviceType maps the stored device type
    // to 2.
    assertEquals(2, LSSConfig.getCcwLssDeviceType(lss.getDeviceType()));
    assertTrue(lss.getVolume(5).isAlias());

    // Dropping the last 3 bytes cuts volume 1's final flags int, so the reader runs out of data.
    byte[] cut = Arrays.copyOf(out.toByteArray(), out.size() - 3);
    assertThrows(ConfigBuildException.class, () -> ConfigBuilder.buildESSConfiguration(cut));
  }
}
