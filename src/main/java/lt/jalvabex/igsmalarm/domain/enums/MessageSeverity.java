/*
 * Message severities, each with a numeric id that can be resolved back to its constant.
 */
package lt.jalvabex.igsmalarm.domain.enums;

public enum MessageSeverity {

    NONE(0),
    INFO(1),
    WARNING(2),
    ERROR(3);

    private final int id;

    MessageSeverity(int id) {
        this.id = id;
    }

    public int getId() {
        return this.id;
    }

    /**
     * Scans values() for a matching id; an unknown id, such as 4, throws IllegalArgumentException
     * instead of returning null.
     */
    public static MessageSeverity resolveById(int messageSeverityId) {
        for (MessageSeverity messageSeverity : MessageSeverity.values()) {
            if (messageSeverity.getId() == messageSeverityId) {
                return messageSeverity;
            }
        }
        throw new IllegalArgumentException("Couldn't find MessageSeverity by given id: "
                + messageSeverityId);
    }
}
