/*
 * Supported device models, with NOT_SELECTED for no choice yet; stored by name in SmsCommand rows.
 */
package lt.jalvabex.igsmalarm.domain.enums;

public enum DeviceModel {

    NOT_SELECTED,
    GSMALARM_220,
    GSMALARM_330,
    GSMALARM_340,
    GSMALARM_420,
    GSMALARM_500,
    GSMALARM_600,
}
