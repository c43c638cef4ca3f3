/*
 * Keys naming a device's configuration settings.
 */
package lt.jalvabex.igsmalarm.domain.enums;

public enum DeviceConfigNames {

    ICON,
    MODEL,
    WORK_MODE,
    NOTIFY_SIM_EXPIRATION
}
