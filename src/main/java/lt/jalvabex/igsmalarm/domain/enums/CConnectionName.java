/*
 * Connection names C1 to C8, stored by name in SmsCommand rows.
 */
package lt.jalvabex.igsmalarm.domain.enums;

public enum CConnectionName {

    C1,
    C2,
    C3,
    C4,
    C5,
    C6,
    C7,
    C8,

}
