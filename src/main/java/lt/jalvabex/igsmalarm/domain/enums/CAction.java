/*
 * Commands that can be sent to a device, stored by name in SmsCommand rows.
 * CWorkingMode.isResponseRequired tests whether these names start with "ON" or "OFF", so renaming
 * a constant can change that result.
 */
package lt.jalvabex.igsmalarm.domain.enums;

public enum CAction {

    ON,
    ON_STAY,
    ON_SLEEP,
    OFF,
    CALL,
    STATUS,
    GET_DEVICE_CONFIG,
    GET_DEVICE_CONFIG_SECOND_PART,
    STATUS_SHORT_CLICK,
    STATUS_LONG_CLICK,
    ON_PARTITION_1,
    ON_PARTITION_2,
    ON_PARTITION_1_AND_2,
    ON_STAY_PARTITION_1,
    ON_STAY_PARTITION_2,
    ON_STAY_PARTITION_1_AND_2,
    ON_SLEEP_PARTITION_1,
    ON_SLEEP_PARTITION_2,
    ON_SLEEP_PARTITION_1_AND_2,
    OFF_PARTITION_1,
    OFF_PARTITION_2,
    OFF_PARTITION_1_AND_2,
    TEMPERATURE,
    DEVICE_CONDITION,
    GET_PARTIOTIONS,
    ONLY_ACTIVATED_ZONES,

}
