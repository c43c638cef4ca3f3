/*
 * Four notification choices, each holding a numeric id from 0 for NONE up to 3 for CALL_AND_SMS.
 */
package lt.jalvabex.igsmalarm.domain.enums;

public enum SecurityStatusNotifyType {

    NONE(0),
    SMS(1),
    CALL(2),
    CALL_AND_SMS(3);

    private final int valueId;

    SecurityStatusNotifyType(int valueId) {
        this.valueId = valueId;
    }

    public String getAction(int firstValue, int secondValue) {
        return null;
    }
}
