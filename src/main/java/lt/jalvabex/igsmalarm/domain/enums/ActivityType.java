/*
 * Direction of a logged activity: sent, received or forwarded.
 */
package lt.jalvabex.igsmalarm.domain.enums;

public enum ActivityType {

    SENT,
    RECEIVED,
    FORWARDED,
}
