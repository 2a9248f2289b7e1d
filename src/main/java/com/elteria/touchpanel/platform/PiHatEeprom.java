/*
 * Holds only constants for an EEPROM layout: atom type codes, atom numbers, sizes, a format
 * version and a CRC value, with no state or methods.
 */
package com.elteria.touchpanel.platform;

public class PiHatEeprom {

  private static final int ATOM_INVALID_TYPE = 0x0000;
  private static final int ATOM_VENDOR_TYPE = 0x0001;
  private static final int ATOM_GPIO_TYPE = 0x0002;
  private static final int ATOM_DT_TYPE = 0x0003;
  public static final int ATOM_CUSTOM_TYPE = 0x0004;
  private static final int ATOM_HINVALID_TYPE = 0xFFFF;

  private static final int ATOM_VENDOR_NUM = 0;
  private static final int ATOM_GPIO_NUM = 1;
  private static final int ATOM_DT_NUM = 2;

  public static final int HEADER_SIZE = 12;
  public static final int ATOM_SIZE = 10;
  /**
   * Each derived size adds the shared ATOM_SIZE of 10 to its payload, giving 22 here and 30 for
   * GPIO_SIZE.
   */
  private static final int VENDOR_SIZE = (ATOM_SIZE + 12);
  private static final int GPIO_SIZE = (ATOM_SIZE + 20);
  public static final int CRC_SIZE = 2;
  private static final int GPIO_MIN = 2;
  private static final int GPIO_COUNT = 28;


  public static final int FORMAT_VERSION = 0x0001;
  public static final int CRC16 = 0x8005;

}
