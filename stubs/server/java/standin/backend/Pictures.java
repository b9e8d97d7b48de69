/*
 * Part of the backend stand-in (see BackendServer): draws the JPEG images its answers link to,
 * each showing what it stands for (an episode's frame and its time, a caption on a frame, a
 * playlist or social picture, an avatar).
 */
package standin.backend;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

import javax.imageio.ImageIO;

final class Pictures {

    static {
        System.setProperty("java.awt.headless", "true");
    }

    /** The editor's colours and sizes, by their index in the text profile "cwFCS". */
    private static final Color[] TEXT_COLORS = {Color.WHITE, Color.RED, Color.BLACK};
    private static final int[] TEXT_SIZES = {19, 24, 14};

    private Pictures() {
    }

    private static Graphics2D canvas(BufferedImage image, Color background) {
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setColor(background);
        g.fillRect(0, 0, image.getWidth(), image.getHeight());
        return g;
    }

    private static void centered(Graphics2D g, String text, int width, int baseline) {
        FontMetrics fm = g.getFontMetrics();
        g.drawString(text, Math.max(2, (width - fm.stringWidth(text)) / 2), baseline);
    }

    private static byte[] encode(BufferedImage image) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(image, "jpg", out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** A frame of an episode: its title and subtitle, and the time since the episode began. */
    static byte[] frame(String title, String subtitle, long elapsedMs, int width, int height, long eventId) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = canvas(image, Color.getHSBColor((eventId * 0.13f) % 1f, 0.6f, 0.35f));
        long seconds = Math.max(0, elapsedMs / 1000);
        g.setColor(Color.WHITE);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, height / 9));
        centered(g, title, width, height / 3);
        g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, height / 10));
        centered(g, subtitle, width, height / 2);
        g.setFont(new Font(Font.MONOSPACED, Font.BOLD, height / 6));
        centered(g, String.format("%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60), width, height * 4 / 5);
        g.dispose();
        return encode(image);
    }

    /** The frame with the caption's top and bottom text drawn in the profile's font, colour and size. */
    static byte[] snap(byte[] frame, String topText, String bottomText, String profile) {
        BufferedImage image;
        try {
            image = ImageIO.read(new ByteArrayInputStream(frame));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        int font = digit(profile, 2, 2), color = digit(profile, 3, 3), size = digit(profile, 4, 3);
        g.setColor(TEXT_COLORS[color]);
        g.setFont(new Font(Font.SANS_SERIF, font == 0 ? Font.BOLD : Font.PLAIN, TEXT_SIZES[size]));
        centered(g, topText, image.getWidth(), TEXT_SIZES[size] + 4);
        centered(g, bottomText, image.getWidth(), image.getHeight() - 8);
        g.dispose();
        return encode(image);
    }

    private static int digit(String profile, int index, int count) {
        int value = profile != null && profile.length() > index ? Character.digit(profile.charAt(index), 10) : 0;
        return value >= 0 && value < count ? value : 0;
    }

    /** A picture of a playlist entry or a social post: its name on a colour of its own. */
    static byte[] card(String name, int width, int height) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = canvas(image, Color.getHSBColor((name.hashCode() & 0xff) / 255f, 0.5f, 0.4f));
        g.setColor(Color.WHITE);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, height / 10));
        centered(g, name, width, height / 2);
        g.dispose();
        return encode(image);
    }

    /** An avatar: the user's initial on a colour of the user's own. */
    static byte[] avatar(String username) {
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = canvas(image, Color.getHSBColor((username.hashCode() & 0xff) / 255f, 0.7f, 0.6f));
        g.setColor(Color.WHITE);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 36));
        centered(g, username.substring(0, 1).toUpperCase(), 64, 45);
        g.dispose();
        return encode(image);
    }
}
