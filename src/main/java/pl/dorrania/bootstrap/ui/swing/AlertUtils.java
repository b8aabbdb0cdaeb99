/*
 * Shows blocking Swing alerts for the bootstrap. The exception overloads funnel into
 * displayRawException, which prefixes OS and Java details to a stack trace, copies the result to
 * the system clipboard and hands it to showErrorMessageWindow, which builds a themed, scrollable
 * error panel with a clickable chat link. Plain message, warning and error dialogs use JOptionPane
 * directly. Every dialog is parented to a fresh always-on-top frame from createModalFrame, which
 * is disposed once the dialog returns.
 */
package pl.dorrania.bootstrap.ui.swing;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.StringWriter;
import java.net.URI;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import pl.dorrania.bootstrap.utils.StringUtils;

public class AlertUtils {
	private static final String DISCORD_URL = "https://chat.example/discord";

	/**
	 * Overloads without content fall back to a generic load-failure sentence; both exception
	 * overloads turn the exception into text with StringUtils.getStackTrace first.
	 */
	public static void displayException(String title, @NotNull Exception ex) {
		displayException(title, "Something went wrong when trying to load the launcher.", ex);
	}

	public static void displayException(String title, String content, @NotNull Exception ex) {
		displayRawException(title, content, StringUtils.getStackTrace(ex));
	}

	public static void displayRawException(String title, @NotNull String stackTrace) {
		displayRawException(title, "Something went wrong when trying to load the launcher.", stackTrace);
	}

	public static void displayRawException(String title, String content, @NotNull String stackTrace) {
		Toolkit toolkit = Toolkit.getDefaultToolkit();
		toolkit.beep();
		StringWriter writer = new StringWriter();
		writer.append("OS: ").append(System.getProperty("os.name")).append("\n");
		writer.append("Architecture: ").append(System.getProperty("os.arch")).append("\n");
		writer.append("Version: ").append(System.getProperty("java.version")).append("\n");
		writer.append("Vendor: ").append(System.getProperty("java.vm.vendor")).append("\n\n");
		writer.append("Exception: ");
		writer.append(stackTrace);

		String errorString = writer.toString();
		// The same StringSelection serves as both the clipboard contents and its ownership
		// callback.
		StringSelection selection = new StringSelection(errorString);
		Clipboard clipboard = toolkit.getSystemClipboard();
		clipboard.setContents(selection, selection);

		showErrorMessageWindow(toolkit, title, errorString, null, content);
	}

	public static void showErrorMessageWindow(final Toolkit toolkit, final String title, final String errorString, @Nullable final String style, final String message) {
		// Dark theme colors matching the UI
		Color bgColor = UIManager.getColor("Panel.background");
		Color textPrimary = UIManager.getColor("Label.foreground");
		Color textSecondary = UIManager.getColor("Label.disabledForeground");
		Color codeBg = UIManager.getColor("ProgressBar.background");
		Color borderColor = new Color(0x2A2A35);

		JPanel mainPanel = new JPanel();
		mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));
		mainPanel.setBackground(bgColor);
		mainPanel.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));

		// Message label
		JLabel contentLabel = new JLabel("<html>" + message + "</html>");
		contentLabel.setFont(new Font("Inter", Font.PLAIN, 14));
		contentLabel.setForeground(textPrimary);
		contentLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
		mainPanel.add(contentLabel);
		mainPanel.add(Box.createVerticalStrut(8));

		JLabel infoLabel = new JLabel("<html><b>The following information about the problem has been copied to your clipboard:</b></html>");
		infoLabel.setFont(new Font("Inter", Font.PLAIN, 14));
		infoLabel.setForeground(textPrimary);
		infoLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
		mainPanel.add(infoLabel);
		mainPanel.add(Box.createVerticalStrut(12));

		// Error text area
		JTextArea errorArea = new JTextArea(errorString);
		errorArea.setFont(new Font("Consolas", Font.PLAIN, 12));
		errorArea.setForeground(textSecondary);
		errorArea.setBackground(codeBg);
		errorArea.setEditable(false);
		// Lines are not wrapped, so long stack-trace lines scroll sideways inside errorScroll; the
		// caret reset keeps the view on the first line.
		errorArea.setLineWrap(false);
		errorArea.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
		errorArea.setCaretPosition(0);

		JScrollPane errorScroll = new JScrollPane(errorArea);
		errorScroll.setBorder(BorderFactory.createLineBorder(borderColor, 1));
		errorScroll.setAlignmentX(Component.LEFT_ALIGNMENT);

		// Match viewport background to the code area
		errorScroll.getViewport().setBackground(codeBg);

		// Calculate proper height based on content, max 350px, min 150px
		int lineCount = StringUtils.countMatches(errorString, "\n") + 1;
		// Roughly 16px per line plus 24px padding, clamped to 150..350: 5 lines give 104 and
		// become 150, 20 lines give 344, 30 lines give 504 and become 350.
		int errorHeight = Math.min(Math.max(lineCount * 16 + 24, 150), 350);
		errorScroll.setPreferredSize(new Dimension(650, errorHeight));
		// Unbounded width but a fixed height keeps BoxLayout from stretching the error box
		// vertically.
		errorScroll.setMaximumSize(new Dimension(Integer.MAX_VALUE, errorHeight));
		mainPanel.add(errorScroll);
		mainPanel.add(Box.createVerticalStrut(12));

		// Discord link
		JLabel discordLabel = new JLabel("<html>If you believe this is a bug, please <a href=\"" + DISCORD_URL + "\" style=\"color: #4891FF;\">contact us on our Discord</a>.</html>");
		discordLabel.setFont(new Font("Inter", Font.PLAIN, 14));
		discordLabel.setForeground(textPrimary);
		discordLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
		discordLabel.setCursor(new Cursor(Cursor.HAND_CURSOR));
		// Clicks open the chat link in the default browser; any failure, such as Desktop being
		// unsupported, is silently ignored.
		discordLabel.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				try {
					Desktop.getDesktop().browse(new URI(DISCORD_URL));
				} catch (Exception ignored) {
				}
			}
		});
		mainPanel.add(discordLabel);

		// Wrap in scroll pane
		JScrollPane mainScroll = new JScrollPane(mainPanel);
		mainScroll.setBorder(BorderFactory.createEmptyBorder());
		mainScroll.getViewport().setBackground(bgColor);
		// The outer pane scrolls only vertically; wide content is left to the inner error scroll.
		mainScroll.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);

		// Fixed size based on content
		int totalHeight = Math.min(errorHeight + 180, toolkit.getScreenSize().height - 200);
		// Adds about 180px for the labels around the error box but stays 200px under the screen
		// height, e.g. an errorHeight of 350 gives 530 on a 1080px screen and 400 on a 600px one.
		mainScroll.setPreferredSize(new Dimension(700, totalHeight));

		// Scroll to top
		SwingUtilities.invokeLater(() -> {
			// Queued on the event thread rather than run now, so the reset to the top happens
			// after the pane has been put into the dialog.
			JScrollBar vertical = mainScroll.getVerticalScrollBar();
			vertical.setValue(vertical.getMinimum());
		});

		JFrame frame = createModalFrame();
		// showMessageDialog blocks until the user closes the dialog, so the frame calls after it
		// run only then, and the frame is disposed without ever being shown.
		JOptionPane.showMessageDialog(frame, mainScroll, title, JOptionPane.ERROR_MESSAGE);
		frame.setLocationRelativeTo(null);
		frame.pack();
		frame.dispose();
	}

	/**
	 * The three simple dialogs differ only in the JOptionPane message type; each blocks until
	 * closed, then disposes its owner frame.
	 */
	public static void displayMessage(String title, String header) {
		JFrame frame = createModalFrame();
		JOptionPane.showMessageDialog(frame, header, title, JOptionPane.INFORMATION_MESSAGE);
		frame.pack();
		frame.setLocationRelativeTo(null);
		frame.dispose();
	}

	public static void displayWarning(String title, String header) {
		JFrame frame = createModalFrame();
		JOptionPane.showMessageDialog(frame, header, title, JOptionPane.WARNING_MESSAGE);
		frame.pack();
		frame.setLocationRelativeTo(null);
		frame.dispose();
	}

	public static void displayError(String title, String header) {
		JFrame frame = createModalFrame();
		JOptionPane.showMessageDialog(frame, header, title, JOptionPane.ERROR_MESSAGE);
		frame.pack();
		frame.setLocationRelativeTo(null);
		frame.dispose();
	}

	/**
	 * Create an always-on-top frame suited for alerting.
	 *
	 * @return Alert frame
	 */
	public static JFrame createModalFrame() {
		// The frame is never made visible; it serves as an always-on-top owner, and windows it
		// owns inherit that state, so the dialog opens above other windows.
		JFrame frame = new JFrame();
		frame.setAlwaysOnTop(true);
		return frame;
	}
}
