package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A skill's flash animation: frames cut from one image. The sprite file holds ints: the frame
 * count, then for each frame srcX, srcY, width, height, x and y.
 */
public final class FlashAnimation {

    private Image image;

    private int[][] frames;

    private int frame;

    public FlashAnimation(String spriteResource, String imageResource) throws IOException {
        image = Image.createImage(imageResource);
        DataInputStream in = new DataInputStream(getClass().getResourceAsStream(spriteResource));
        try {
            frames = new int[in.readInt()][6];
            for(int i = 0; i < frames.length; i++)
                for(int j = 0; j < 6; j++)
                    frames[i][j] = in.readInt();
        } finally {
            in.close();
        }
        frame = 0;
    }

    // Draws the region of the current frame at its position.
    public final void draw(Graphics g) {
        int[] f = frames[frame];
        g.drawRegion(image, f[0], f[1], f[2], f[3], 0, f[4], f[5], Graphics.TOP | Graphics.LEFT);
    }

    // Steps to the next frame, and back to the first after the last.
    public final void nextFrame() {
        frame = (frame + 1) % frames.length;
    }
}
