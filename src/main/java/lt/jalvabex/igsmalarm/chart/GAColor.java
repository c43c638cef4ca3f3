/*
 * Names a fixed set of colors, each stored as a "#RRGGBB" string that getColor parses into an
 * opaque ARGB int on every call. For example, RED gives 0xFFFF0000, and CYAN and AQUA give the
 * same value.
 */
package lt.jalvabex.igsmalarm.chart;

import android.graphics.Color;

/*
 * Class for colors
 */
public enum GAColor {
	RED("#FF0000"), BLUE("#0000FF"), GREEN("#008000"), BLACK("#000000"), WHITE(
			"#FFFFFF"), GRAY("#808080"), CYAN("#00FFFF"), MAGENTA("#FF00FF"), YELLOW(
			"#FFFF00"), LIGHTGRAY("#D3D3D3"), DARKGRAY("#A9A9A9"), GREY(
			"#8C92AC"), DARKGREY("#848482"), AQUA("#00FFFF"), LIME("#00FF00"), MAROON(
			"#800000"), NAVY("#000080"), OLIVE("#808000"), PURPLE("#800080"), SILVER(
			"#C0C0C0"), TEAL("#008080"), DARKGREEN("#006400");

	private String colorName;

	private GAColor(String colorName) {
		this.colorName = colorName;
	}

	public int getColor() {
		return Color.parseColor(colorName);
	}
}
