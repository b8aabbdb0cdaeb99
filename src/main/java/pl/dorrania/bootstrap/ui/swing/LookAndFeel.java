package pl.dorrania.bootstrap.ui.swing;

import com.formdev.flatlaf.FlatDarkLaf;

import java.awt.Color;
import java.awt.Font;
import java.awt.GraphicsEnvironment;

import javax.swing.UIManager;

/**
 * Custom Look and Feel setup for a dark theme UI.
 * Configures FlatLaf with Inter font and custom color scheme.
 */
public class LookAndFeel {

	private static final String[] LOOK_AND_FEEL_CLASSES = {
		"com.formdev.flatlaf.FlatDarkLaf",
		"com.formdev.flatlaf.FlatLaf"
	};

	private static final boolean IS_FLATLAF_AVAILABLE = isFlatLafAvailable();

	private static boolean isFlatLafAvailable() {
		for (String className : LOOK_AND_FEEL_CLASSES) {
			try {
				Class.forName(className);
				return true;
			} catch (ClassNotFoundException e) {
				// Continue checking other classes
			}
		}
		return false;
	}

	/**
	 * Setup global Look and Feel with custom theme.
	 */
	public static void setup() {
		// Enable accelerated and anti-aliased rendering
		System.setProperty("sun.java2d.opengl", "true");
		System.setProperty("awt.useSystemAAFontSettings", "on");
		System.setProperty("swing.aatext", "true");

		// Use FlatLaf if available, otherwise the system Look and Feel
		if (IS_FLATLAF_AVAILABLE) {
			FlatDarkLaf.setup();
		} else {
			try {
				UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// Apply custom theme
		applyTheme();

		// Set global font
		setupFonts();
	}

	/**
	 * Apply custom color theme to UIManager defaults.
	 */
	private static void applyTheme() {
		// Background colors
		Color bgPrimary = new Color(0x0D0D0F);
		Color bgSecondary = new Color(0x252532);
		Color bgTertiary = new Color(0x12121A);
		Color bgElevated = new Color(0x1A1A22);

		// Text colors
		Color textPrimary = new Color(0xE8E8EC);
		Color textSecondary = new Color(0x8B8B94);

		// Accent colors
		Color accentPrimary = new Color(0xA855F7);

		// Borders
		Color borderColor = new Color(0x2A2A35);

		// Panel styling
		UIManager.put("Panel.background", bgPrimary);

		// Label styling
		UIManager.put("Label.foreground", textPrimary);
		UIManager.put("Label.disabledForeground", textSecondary);

		// ProgressBar styling
		UIManager.put("ProgressBar.background", bgElevated);
		UIManager.put("ProgressBar.foreground", accentPrimary);
		UIManager.put("ProgressBar.selectionBackground", accentPrimary);
		UIManager.put("ProgressBar.selectionForeground", textPrimary);

		// Button styling
		Color buttonPrimary = new Color(0x3B82F6);
		Color buttonPrimaryHover = new Color(0x2563EB);
		Color buttonPrimaryPressed = new Color(0x1D4ED8);

		UIManager.put("Button.background", buttonPrimary);
		UIManager.put("Button.foreground", textPrimary);
		UIManager.put("Button.focusedBackground", buttonPrimaryHover);
		UIManager.put("Button.hoverBackground", buttonPrimaryHover);
		UIManager.put("Button.pressedBackground", buttonPrimaryPressed);
		UIManager.put("Button.focusedBorderColor", buttonPrimary);
		UIManager.put("Button.hoverBorderColor", buttonPrimaryHover);

		// ScrollBar styling
		UIManager.put("ScrollBar.track", bgTertiary);
		UIManager.put("ScrollBar.thumb", borderColor);
		UIManager.put("ScrollBar.thumbInactive", bgElevated);
		UIManager.put("ScrollBar.hoverTrackColor", bgElevated);
		UIManager.put("ScrollBar.hoverThumbColor", new Color(0x3A3A48));

		// Component styling
		UIManager.put("Component.accentColor", accentPrimary);
		UIManager.put("Component.focusColor", accentPrimary);

		// OptionPane styling (for error dialogs)
		UIManager.put("OptionPane.background", bgPrimary);
		UIManager.put("OptionPane.messageForeground", textPrimary);
		UIManager.put("OptionPane.warningDialog.titlePane.background", bgPrimary);
		UIManager.put("OptionPane.errorDialog.titlePane.background", bgPrimary);
		UIManager.put("OptionPane.questionDialog.titlePane.background", bgPrimary);

		// Frame/Dialog styling - for FlatLaf title bar
		UIManager.put("TitlePane.background", bgPrimary);
		UIManager.put("TitlePane.foreground", textPrimary);
		UIManager.put("TitlePane.inactiveBackground", bgPrimary);
		UIManager.put("TitlePane.inactiveForeground", textSecondary);
		UIManager.put("RootPane.background", bgPrimary);
	}

	/**
	 * Setup custom fonts.
	 */
	private static void setupFonts() {
		try {
			// Use Inter if it is installed, fall back to SansSerif
			GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
			String[] fonts = ge.getAvailableFontFamilyNames();

			String preferredFont = "Inter";
			boolean hasPreferred = false;
			for (String font : fonts) {
				if (font.equals(preferredFont)) {
					hasPreferred = true;
					break;
				}
			}

			String fontFamily = hasPreferred ? preferredFont : Font.SANS_SERIF;

			// Set base font size
			Font baseFont = new Font(fontFamily, Font.PLAIN, 13);
			UIManager.put("defaultFont", baseFont);
		} catch (Exception e) {
			// Keep the default font if font setup fails
		}
	}
}
