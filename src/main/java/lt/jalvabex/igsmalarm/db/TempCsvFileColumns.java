/*
 * Holds the header texts of a temperature CSV, and names() returns them as an array in declaration
 * order.
 */
package lt.jalvabex.igsmalarm.db;

public enum TempCsvFileColumns {

    DEVICE_NAME("Device Name"),
    TEMP_NAME("Temperature Name"),
    TIMESTAMP("Date Time"),
    DEGREES("Degrees");

    private final String name;

    TempCsvFileColumns(String name) {
        this.name = name;
    }

    /**
     * Reordering the constants reorders the returned headers.
     */
    public static String[] names() {
        TempCsvFileColumns[] columnNames = values();
        String[] names = new String[columnNames.length];

        for (int i = 0; i < columnNames.length; i++) {
            names[i] = columnNames[i].getName();
        }

        return names;
    }

    public String getName() {
        return name;
    }
}
