/*
 * Dark, rounded splash panel with a progress ring around the logo, a title, a version line and a
 * bottom status line, which also implements the IController progress callbacks. Each callback can
 * be called from any thread and hands its change to the Swing event thread with invokeLater, where
 * the inner ProgressRing keeps the progress value and mode that its painting reads. Two Swing
 * timers drive the animation: this panel's timer pulses the ring glow every 40 ms, and the ring's
 * own timer turns the spinner while it is indeterminate. dispose stops both timers, which
 * otherwise keep firing.
 */
package pl.dorrania.bootstrap.ui.swing;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.geom.Arc2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import pl.dorrania.bootstrap.Bootstrap;
import pl.dorrania.bootstrap.BootstrapConstants;
import pl.dorrania.bootstrap.ui.IController;

public class SwingController extends JPanel implements IController {

    // - RGB Colors for the modern dark theme -
    private static final Color BG_GRADIENT_START = new Color(0x12121A);
    private static final Color BG_GRADIENT_END = new Color(0x0A0A0D);

    /**
     * The two accents are the ends of the ring's colour gradient, and their per-channel average is
     * the glow colour.
     */
    private static final Color ACCENT_PURPLE = new Color(0xA855F7);
    private static final Color ACCENT_BLUE = new Color(0x3B82F6);

    private static final Color TEXT_PRIMARY = new Color(0xE8E8EC);
    private static final Color TEXT_SECONDARY = new Color(0x8B8B94);

    /**
     * Track colour of the ring; paintSubtleGrid uses the same 0x1A1A22 value as a literal.
     */
    private static final Color PROGRESS_BG = new Color(0x1A1A22);
    private static final Color BORDER_SUBTLE = new Color(0x2A2A35);

    // - Components -
    private final JLabel statusLabel;
    /**
     * Inner (non-static) component, so its painting reads scaledLogo and the colour constants of
     * this instance.
     */
    private final ProgressRing progressRing;
    private final BufferedImage logo;
    private final BufferedImage scaledLogo;

    // - Glow animation -
    private float glowPulse = 0f;
    /**
     * Created and started at the end of the constructor, so the glow pulses from the moment the
     * panel exists.
     */
    private Timer glowTimer;

    public SwingController() {
        setOpaque(false);
        setLayout(new BorderLayout());

        // - Load and scale logo -
        this.logo = SwingHelper.readBufferedImage(Bootstrap.class, "/logo.png");
        // Forced to a LOGO_SIZE square without keeping the aspect ratio, as ProgressRing centres it
        // by that size.
        this.scaledLogo = scaleLogoHighQuality(logo, ProgressRing.LOGO_SIZE, ProgressRing.LOGO_SIZE);

        // - Progress ring  -
        this.progressRing = new ProgressRing();

        // - Status label -
        this.statusLabel = new JLabel("Initializing...");
        statusLabel.setFont(new Font("Inter", Font.PLAIN, 13));
        statusLabel.setForeground(TEXT_SECONDARY);
        statusLabel.setHorizontalAlignment(SwingConstants.CENTER);

        // - Center panel with ring and title -
        JPanel centerPanel = new JPanel() {
            @Override
            protected void paintComponent(Graphics g) {
                // - Transparent background -
            }
        };
        centerPanel.setOpaque(false);
        centerPanel.setLayout(new BoxLayout(centerPanel, BoxLayout.Y_AXIS));
        // Glue above and below the column splits the spare height evenly, which keeps the ring,
        // title and version centred vertically.
        centerPanel.add(Box.createVerticalGlue());

        // - Ring with logo -
        JPanel logoPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 0, 0));
        logoPanel.setOpaque(false);
        logoPanel.add(progressRing);
        centerPanel.add(logoPanel);

        centerPanel.add(Box.createVerticalStrut(24));

        // - Title -
        JLabel titleLabel = new JLabel("SKlauncher");
        titleLabel.setFont(new Font("Inter", Font.BOLD, 22));
        titleLabel.setForeground(TEXT_PRIMARY);
        titleLabel.setAlignmentX(Component.CENTER_ALIGNMENT);
        centerPanel.add(titleLabel);

        centerPanel.add(Box.createVerticalStrut(4));

        // - Version -
        JLabel versionLabel = new JLabel("v" + BootstrapConstants.getVersion().getNormalVersion());
        versionLabel.setFont(new Font("Inter", Font.PLAIN, 12));
        versionLabel.setForeground(TEXT_SECONDARY);
        versionLabel.setAlignmentX(Component.CENTER_ALIGNMENT);
        centerPanel.add(versionLabel);

        centerPanel.add(Box.createVerticalGlue());

        add(centerPanel, BorderLayout.CENTER);

        // - Bottom status panel -
        JPanel bottomPanel = new JPanel(new BorderLayout());
        bottomPanel.setOpaque(false);
        // Keeps the status text 28 px above the bottom edge and 32 px from each side, inside the
        // rounded frame.
        bottomPanel.setBorder(BorderFactory.createEmptyBorder(0, 32, 28, 32));
        bottomPanel.add(statusLabel, BorderLayout.CENTER);

        add(bottomPanel, BorderLayout.SOUTH);

        // - Start glow animation -
        startGlowAnimation();
    }

    private void startGlowAnimation() {
        // Each 40 ms tick advances the phase by 0.05 radians and wraps it after 2π, so one breath
        // takes about 126 ticks, roughly 5 seconds.
        glowTimer = new Timer(40, e -> {
            glowPulse += 0.05f;
            if (glowPulse > Math.PI * 2) glowPulse = 0f;

            // - Subtle breathing glow -
            float intensity = (float) (0.3 + 0.2 * Math.sin(glowPulse));
            // 0.3 + 0.2·sin keeps the intensity between 0.1 and 0.5, and the ring starts at 0.3,
            // the value at phase 0.
            progressRing.setGlowIntensity(intensity);
            // setGlowIntensity only stores the value and does not repaint, so this repaint of the
            // whole panel is what makes the new glow appear.
            repaint();
        });
        glowTimer.start();
    }

    @Override
    protected void paintComponent(Graphics g) {
        // Works on a copy of the Graphics so that the hints and paint set here do not carry over
        // to super.paintComponent or to child painting.
        Graphics2D g2d = (Graphics2D) g.create();
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2d.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);

        int width = getWidth();
        int height = getHeight();

        // - Dark gradient background -
        GradientPaint bgGradient = new GradientPaint(
                0, 0, BG_GRADIENT_START,
                0, height, BG_GRADIENT_END
        );
        g2d.setPaint(bgGradient);
        // Rounded corners use a 24 px arc; outside them the panel is non-opaque, so whatever lies
        // behind shows through.
        g2d.fill(new RoundRectangle2D.Float(0, 0, width, height, 24, 24));

        // - Subtle border -
        g2d.setColor(BORDER_SUBTLE);
        g2d.setStroke(new BasicStroke(1f));
        // Insetting by half a pixel and shrinking by one puts the 1 px stroke on pixel centres, so
        // the border stays crisp and fully inside the bounds.
        g2d.draw(new RoundRectangle2D.Float(0.5f, 0.5f, width - 1, height - 1, 24, 24));

        // - Subtle grid pattern -
        paintSubtleGrid(g2d, width, height);

        g2d.dispose();
        super.paintComponent(g);
    }

    /**
     * Draws lines every 30 px starting at 0 on both axes, e.g. x = 0, 30, 60, … up to but not
     * including width.
     */
    private void paintSubtleGrid(Graphics2D g2d, int width, int height) {
        g2d.setColor(new Color(0x1A1A22));
        int spacing = 30;
        for (int x = 0; x < width; x += spacing) {
            g2d.drawLine(x, 0, x, height);
        }
        for (int y = 0; y < height; y += spacing) {
            g2d.drawLine(0, y, width, y);
        }
    }

    @Override
    public void setProgressStatus(String status) {
        // Labels must be changed on the event thread, so the update is queued and not applied
        // before this method returns.
        SwingUtilities.invokeLater(() -> statusLabel.setText(status));
    }

    @Override
    public void setProgress(double percent) {
        // A concrete percentage turns off the spinner first, so the ring switches to a fixed arc
        // that starts at 12 o'clock.
        SwingUtilities.invokeLater(() -> {
            progressRing.setIndeterminate(false);
            progressRing.setProgress(percent);
        });
    }

    @Override
    public void startProgress() {
        // Only changes the mode; the spinner carries on from its last spinAngle and the stored
        // progress is kept.
        SwingUtilities.invokeLater(() -> progressRing.setIndeterminate(true));
    }

    @Override
    public void endProgress() {
        // Shows a full ring; setProgress clamps 1.0 to the top of its 0..1 range.
        SwingUtilities.invokeLater(() -> {
            progressRing.setIndeterminate(false);
            progressRing.setProgress(1.0);
        });
    }

    /**
     * Stops this panel's glow timer and the ring's spin timer; neither is stopped anywhere else.
     */
    public void dispose() {
        if (glowTimer != null) glowTimer.stop();
        progressRing.dispose();
    }

    /**
     * A null source gives a null result, and the ring then skips drawing the logo.
     */
    private static BufferedImage scaleLogoHighQuality(BufferedImage source, int targetWidth, int targetHeight) {
        if (source == null) return null;

        Image scaled = source.getScaledInstance(targetWidth, targetHeight, Image.SCALE_AREA_AVERAGING);
        // Copying into an ARGB image keeps the logo's transparency and gives ProgressRing a
        // BufferedImage of exactly the target size.
        BufferedImage result = new BufferedImage(targetWidth, targetHeight, BufferedImage.TYPE_INT_ARGB);

        Graphics2D g2d = result.createGraphics();
        g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
        g2d.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2d.drawImage(scaled, 0, 0, null);
        g2d.dispose();

        return result;
    }

    // - Modern colorful progress ring -
    private class ProgressRing extends JComponent {
        /**
         * Fixed 140 px square: preferred, minimum and maximum sizes are all set to it, so the
         * layouts never stretch the ring.
         */
        private static final int SIZE = 140;
        private static final int RING_THICKNESS = 4;
        private static final int LOGO_SIZE = 80;

        private double progress = 0;
        /**
         * Starts true, so the ring spins before any progress call arrives.
         */
        private boolean indeterminate = true;
        private float glowIntensity = 0.3f;
        private float spinAngle = 0;
        private Timer spinTimer;

        ProgressRing() {
            setPreferredSize(new Dimension(SIZE, SIZE));
            setMinimumSize(new Dimension(SIZE, SIZE));
            setMaximumSize(new Dimension(SIZE, SIZE));

            // Ticks every 16 ms for the ring's whole life; each tick adds 3°, about 187°/s, but
            // repaints only while indeterminate.
            spinTimer = new Timer(16, e -> {
                if (indeterminate) {
                    spinAngle += 3f;
                    if (spinAngle >= 360) spinAngle = 0;
                    repaint();
                }
            });
            spinTimer.start();
        }

        void setProgress(double progress) {
            // Clamps to 0..1, so 1.5 is stored as 1 and -0.2 as 0, which keeps the arc within one
            // full turn.
            this.progress = Math.max(0, Math.min(1, progress));
            repaint();
        }

        void setIndeterminate(boolean indeterminate) {
            this.indeterminate = indeterminate;
            repaint();
        }

        void setGlowIntensity(float intensity) {
            this.glowIntensity = intensity;
        }

        void dispose() {
            if (spinTimer != null) spinTimer.stop();
        }

        @Override
        protected void paintComponent(Graphics g) {
            Graphics2D g2d = (Graphics2D) g.create();
            g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2d.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
            g2d.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION, RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);
            g2d.setRenderingHint(RenderingHints.KEY_COLOR_RENDERING, RenderingHints.VALUE_COLOR_RENDER_QUALITY);

            int cx = getWidth() / 2;
            int cy = getHeight() / 2;
            // (140 − 8 − 12) / 2 = 60, a 120 px circle that leaves 10 px on each side for the
            // stroke and glow.
            int radius = (SIZE - RING_THICKNESS * 2 - 12) / 2;

            // - Outer glow layers -
            paintGlow(g2d, cx, cy, radius);

            // - Background track -
            g2d.setColor(PROGRESS_BG);
            g2d.setStroke(new BasicStroke(RING_THICKNESS, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            g2d.drawOval(cx - radius, cy - radius, radius * 2, radius * 2);

            // - Progress arc with gradient -
            if (indeterminate) {
                // Arc2D measures angles counter-clockwise from 3 o'clock, so 90 is 12 o'clock;
                // subtracting spinAngle moves a 90° quarter arc clockwise as the angle grows.
                drawGradientArc(g2d, cx, cy, radius, 90 - spinAngle, 90);
            } else {
                // A negative extent sweeps clockwise from the top, e.g. progress 0.25 gives −90,
                // an arc from 12 to 3 o'clock.
                double endAngle = -360 * progress;
                drawGradientArc(g2d, cx, cy, radius, 90, endAngle);
            }

            // - Center logo -
            if (scaledLogo != null) {
                // The logo is exactly LOGO_SIZE square, so offsetting by half of it centres it on
                // the ring.
                int logoX = cx - LOGO_SIZE / 2;
                int logoY = cy - LOGO_SIZE / 2;

                g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
                g2d.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);

                g2d.drawImage(scaledLogo, logoX, logoY, null);
            }

            g2d.dispose();
        }

        private void paintGlow(Graphics2D g2d, int cx, int cy, int radius) {
            // - Subtle colored glow behind ring -
            int midR = (ACCENT_PURPLE.getRed() + ACCENT_BLUE.getRed()) / 2;
            int midG = (ACCENT_PURPLE.getGreen() + ACCENT_BLUE.getGreen()) / 2;
            int midB = (ACCENT_PURPLE.getBlue() + ACCENT_BLUE.getBlue()) / 2;

            // Five passes with stroke widths 24, 20, 16, 12 and 8 px; narrower passes come later
            // and are more opaque, so the glow is strongest near the track.
            for (int i = 20; i > 0; i -= 4) {
                // Integer division: at intensity 0.3 the base is 30, and the alphas for i = 20…4
                // are 3, 3, 5, 7 and 15; at the 0.5 peak the largest alpha is 25.
                int alpha = (int) (glowIntensity * 100) / (i / 2);
                g2d.setColor(new Color(midR, midG, midB, Math.min(255, alpha)));
                g2d.setStroke(new BasicStroke(RING_THICKNESS + i));
                g2d.drawOval(cx - radius, cy - radius, radius * 2, radius * 2);
            }
        }

        private void drawGradientArc(Graphics2D g2d, int cx, int cy, int radius, double startAngle, double arcExtent) {
            // A near-zero sweep draws nothing, so progress 0 shows only the track.
            if (Math.abs(arcExtent) < 0.1) return;

            // - Draw arc in segments for gradient effect -
            int segments = Math.max(1, (int) Math.abs(arcExtent / 2));
            // About one segment per 2°: a −90° sweep gives 45 segments of −2°, and a full −360°
            // gives 180.
            double segmentAngle = arcExtent / segments;

            g2d.setStroke(new BasicStroke(RING_THICKNESS, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));

            for (int i = 0; i < segments; i++) {
                // t runs from 0 for the first segment to 1 for the last, so the arc shades from
                // purple at its start to blue at its end; with one segment t stays 0.
                double t = (double) i / Math.max(1, segments - 1);
                Color segmentColor = interpolateColor(ACCENT_PURPLE, ACCENT_BLUE, (float) t);
                g2d.setColor(segmentColor);

                // For a positive segment angle, e.g. 2° in the spinner, each arc is drawn 2.5°
                // long, overlapping the next segment by 0.5° so no gaps show between segments.
                double segStart = startAngle + i * segmentAngle;
                Arc2D arc = new Arc2D.Double(
                        cx - radius, cy - radius,
                        radius * 2, radius * 2,
                        segStart, segmentAngle + 0.5, Arc2D.OPEN
                );
                g2d.draw(arc);
            }
        }

        /**
         * Blends the channels linearly after clamping t to 0..1 and truncates toward zero, e.g. t
         * = 0.5 gives red 168 + 0.5·(59 − 168) = 113.5, stored as 113.
         */
        private Color interpolateColor(Color c1, Color c2, float t) {
            t = Math.max(0, Math.min(1, t));
            int r = (int) (c1.getRed() + t * (c2.getRed() - c1.getRed()));
            int g = (int) (c1.getGreen() + t * (c2.getGreen() - c1.getGreen()));
            int b = (int) (c1.getBlue() + t * (c2.getBlue() - c1.getBlue()));
            return new Color(r, g, b);
        }
    }
}
