/*
 * Controller types; isResponseRequired treats SECURITY and SECURITY_LOCAL apart from the rest.
 */
package lt.jalvabex.igsmalarm.domain.enums;

public enum CType {

    SECURITY,
    SECURITY_PARTITION_1,
    SECURITY_PARTITION_2,
    SECURITY_LOCAL,
    SECURITY_WITHOUT_CONTROLL,
    STATUS,
    CONTROL,
    MICROPHONE,

}
