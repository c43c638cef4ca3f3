package lt.jalvabex.igsmalarm.domain;

import lt.jalvabex.igsmalarm.domain.enums.CWorkingMode;

/**
 * One controller as read from a device configuration SMS. Not stored; the parser turns each one
 * into a controller.
 */
public class ControllerInfo {

    /**
     * The key as it appears in the SMS, e.g. "C01".
     */
    private final String connectionName;
    private final CWorkingMode workingMode;
    private final int workDuration;
    private final String name;

    public ControllerInfo(String connectionName, CWorkingMode workingMode, Integer workDuration, String name) {
        this.connectionName = connectionName;
        this.workingMode = workingMode;
        this.workDuration = workDuration;
        this.name = name;
    }

    public String getConnectionName() {
        return this.connectionName;
    }

    public CWorkingMode getWorkingMode() {
        return this.workingMode;
    }

    public int getWorkDuration() {
        return this.workDuration;
    }

    public String getName() {
        return this.name;
    }
}
