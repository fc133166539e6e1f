/*
 * Holds the GATT UUIDs that DranetecPeripheral matches during service discovery. These are the
 * standard device information service with its firmware revision characteristic, a DFU service
 * whose presence is only recorded, and one vendor service per hardware revision. V1 and V2 each
 * hold a service, sensor, battery and LED UUID for the same roles, so the peripheral's
 * characteristic checks test both.
 */
package jp.co.dranetec.dendamalibrary;

import java.util.UUID;

class DranetecUUID {
    /**
     * The standard 16-bit Bluetooth UUIDs here sit on the Bluetooth base UUID.
     */
    static final UUID deviceInformationService = UUID.fromString("0000180A-0000-1000-8000-00805F9B34FB");
    static final UUID legacyDFUService = UUID.fromString("00001530-1212-EFDE-1523-785FEABCD123");
    static final UUID firmwareRevisionString = UUID.fromString("00002A26-0000-1000-8000-00805F9B34FB");

    // ハード v1
    static class V1 {
        static final UUID dranetecService = UUID.fromString("6395A3AE-D833-4B30-9682-C6E8111EB3BD");
        static final UUID sensor = UUID.fromString("F5F21424-815F-45F5-A52C-BBDED0C21E35");
        static final UUID battery = UUID.fromString("EAFB0B00-AA1D-45DD-8CE6-C0C0247F04E3");
        static final UUID led = UUID.fromString("100CE418-BE57-4FEA-8AB2-9B6EA3A8FEC4");
    }

    // ハード v2
    static class V2 {
        static final UUID dranetecService = UUID.fromString("487051A4-F8E6-4677-9BE0-681C02232D65");
        static final UUID sensor = UUID.fromString("DE78BDCF-57FE-4781-9E90-3EE485201279");
        static final UUID battery = UUID.fromString("24E9A706-489E-4EB5-A6EA-96DDF0097A92");
        static final UUID led = UUID.fromString("F6C4AA68-3D49-49EF-AB80-70152F49085C");
    }
}
