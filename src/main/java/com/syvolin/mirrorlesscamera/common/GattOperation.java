/*
 * Describes one operation on a camera BLE characteristic: its kind, the characteristic UUID string
 * and, for writes, the value to send. The constructor is private, so code outside the class
 * creates instances through the three factories.
 */
package com.syvolin.mirrorlesscamera.common;

/**
 * Description：对 camera 的 ble service characteristics 进行的一次操作
 * 1. uuid:对应 characteristics的uuid；2. value: write时需要 phone 传入的 characteristics 参数；3. type: 操作类型
 */
class GattOperation {
    GattOperationType type;
    String uuid;
    String value;

    public static GattOperation createWrite(String uuid, String value) {
        return new GattOperation(GattOperationType.CharacteristicWrite, uuid, value);
    }

    public static GattOperation createRead(String uuid) {
        // Reads and notification setups carry a null value, which toString prints as "value:null".
        return new GattOperation(GattOperationType.CharacteristicRead, uuid, null);
    }

    public static GattOperation createNotificationSet(String uuid) {
        return new GattOperation(GattOperationType.NotificationSet, uuid, null);
    }

    private GattOperation(GattOperationType type, String uuid, String value) {
        this.type = type;
        this.uuid = uuid;
        this.value = value;
    }

    @Override
    public String toString() {
        return "uuid:" + uuid + " value:" + value + " GattOperationType:" + type.name();
    }

    public enum GattOperationType {
        CharacteristicWrite,
        CharacteristicRead,
        NotificationSet
    }
}
