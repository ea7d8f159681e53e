/*
 * Calls CameraActivity's static engine methods directly, in the order the activities call them.
 * start takes an output folder, the value 85, an orientation and a square flag. addFrame takes
 * NV21 data and getFrame draws a frame into a bitmap with an effect mode. finish writes capture
 * JPEGs, and the gifCreate start, step, get, step2 and finish methods build a GIF. Frames are
 * one-colour or column-striped NV21 buffers, and GIFs are read back with javax.imageio. The second
 * start in the orientation test is expected to begin a fresh set of frames, since index 0 then
 * refers to the newly added frame.
 */
package com.pellevan.XnGifBase;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageInputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The native engine, called as CameraActivity and ShareActivity call it. */
@RunWith(RobolectricTestRunner.class)
public class NativeEngineTest {
	/**
	 * Each test gets its own empty folder for captures and GIFs.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static final int RED = 0xFFFF0000;

	/** An NV21 frame whose luma is given column by column (u and v neutral). */
	static byte[] columns(int h, int... y) {
		// The width is the number of luma values given. For example, columns(2, 235, 235) makes a
		// 2 by 2 frame of 6 bytes: four luma bytes of 235 and two chroma bytes of 128.
		int w = y.length;
		byte[] data = new byte[w * h * 3 / 2];
		for (int i = 0; i < data.length; i++)
			data[i] = (byte) (i < w * h ? y[i % w] : 128);
		return data;
	}

	private String start(int orientation, int square) {
		// The trailing slash matters because finish's files are found as folder plus
		// "capture-i.jpg".
		String folder = tmp.getRoot().getAbsolutePath() + "/";
		CameraActivity.invokeStart(folder, 85, orientation, square);
		return folder;
	}

	private static int[] frame(int index, int w, int h, int mode) {
		Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		// getFrame returns 0 on success. The test below shows nonzero returns for out-of-range
		// indexes.
		assertEquals(0, CameraActivity.invokeGetFrame(index, bmp, mode));
		int[] px = new int[w * h];
		bmp.getPixels(px, 0, w, 0, 0, w, h);
		return px;
	}

	@Test
	public void framesKeepTheirColoursAsDecodeYUV420SPGivesThem() {
		// An activity is built only to call decodeYUV420SP, whose output is the expected colour.
		CameraActivity activity = Launch.camera().get();
		byte[] data = Launch.frame(81, 90, 240);
		int[] expected = new int[640 * 480];
		activity.decodeYUV420SP(expected, data, 640, 480);
		start(0, 0);
		CameraActivity.invokeAddFrame(data, 640, 480);
		// A 2 by 2 frame is accepted after a 640 by 480 one, and the reported width stays 640.
		CameraActivity.invokeAddFrame(columns(2, 235, 235), 2, 2);
		assertEquals(2, CameraActivity.invokeGetNumberOfFrames());
		assertEquals(640, CameraActivity.invokeGetFrameWidth());
		// The frame is drawn into a 4 by 3 bitmap. Because the source is one colour, its first
		// pixel must equal the decoder's first pixel.
		assertEquals(expected[0], frame(0, 4, 3, 0)[0]);
		// Luma 235 with neutral chroma comes out as 0xFEFEFE.
		assertEquals(0xFFFEFEFE, frame(1, 4, 3, 0)[5]);
		Bitmap bmp = Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888);
		assertNotEquals(0, CameraActivity.invokeGetFrame(2, bmp, 0));
		// Index 2 (past two frames) and -1 both fail.
		assertNotEquals(0, CameraActivity.invokeGetFrame(-1, bmp, 0));
	}

	@Test
	public void orientationTurnsAndSquareCropsTheCentre() {
		// white left half, black right half: turned by 90 degrees the white half is on top
		start(6, 0);
		// Orientation 6 is the EXIF value for a 90 degree turn, so the 4 by 2 frame becomes 2 by
		// 4.
		CameraActivity.invokeAddFrame(columns(2, 235, 235, 16, 16), 4, 2);
		assertEquals(2, CameraActivity.invokeGetFrameWidth());
		assertEquals(4, CameraActivity.invokeGetFrameHeight());
		// The top two rows are white (luma 235 gives 0xFEFEFE) and the bottom two are black (luma
		// 16 gives 0x000000).
		assertArrayEquals(new int[] { 0xFFFEFEFE, 0xFFFEFEFE, 0xFFFEFEFE, 0xFFFEFEFE,
				0xFF000000, 0xFF000000, 0xFF000000, 0xFF000000 }, frame(0, 2, 4, 0));
		start(0, 1);
		// With the square flag, the 6 by 2 frame is cut to its centre 2 by 2, which is the two
		// white middle columns.
		CameraActivity.invokeAddFrame(columns(2, 16, 16, 235, 235, 16, 16), 6, 2);
		assertEquals(2, CameraActivity.invokeGetFrameWidth());
		assertArrayEquals(new int[] { 0xFFFEFEFE, 0xFFFEFEFE, 0xFFFEFEFE, 0xFFFEFEFE }, frame(0, 2, 2, 0));
	}

	@Test
	public void effectsChangePixelsAndModeZeroDoesNot() {
		start(0, 0);
		CameraActivity.invokeAddFrame(Launch.frame(81, 90, 240), 640, 480);
		int[] plain = frame(0, 8, 8, 0);
		int effects = Launch.context().getResources().getStringArray(R.array.effects).length;
		assertTrue(effects > 1);
		// Every effect index after 0 must change the first pixel.
		for (int mode = 1; mode < effects; mode++)
			assertNotEquals("effect " + mode, plain[0], frame(0, 8, 8, mode)[0]);
		// Mode 3 inverts colour: the RGB bits flip and alpha stays opaque. For example, 0xFEFEFE
		// becomes 0x010101.
		assertEquals(0xFF000000 | ~plain[0] & 0xFFFFFF, frame(0, 8, 8, 3)[0]);
	}

	@Test
	public void finishWritesDecodableCaptures() {
		// The square flag makes each 640 by 480 frame a 480 by 480 capture.
		String folder = start(0, 1);
		CameraActivity.invokeAddFrame(Launch.frame(81, 90, 240), 640, 480);
		CameraActivity.invokeAddFrame(Launch.frame(200, 128, 128), 640, 480);
		// finish returns how many captures it wrote.
		assertEquals(2, CameraActivity.invokeFinish());
		for (int i = 0; i < 2; i++) {
			Bitmap jpeg = BitmapFactory.decodeFile(folder + "capture-" + i + ".jpg");
			assertNotNull(jpeg);
			assertEquals(480, jpeg.getWidth());
			assertEquals(480, jpeg.getHeight());
		}
	}

	/** The GIF's frames, and the delay of its first. */
	static List<BufferedImage> readGif(File file, int[] delay) throws Exception {
		ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
		List<BufferedImage> images = new ArrayList<BufferedImage>();
		try (ImageInputStream in = ImageIO.createImageInputStream(file)) {
			reader.setInput(in);
			// Passing true lets the reader scan the whole file to count frames.
			for (int i = 0; i < reader.getNumImages(true); i++)
				images.add(reader.read(i));
			IIOMetadataNode root = (IIOMetadataNode) reader.getImageMetadata(0).getAsTree("javax_imageio_gif_image_1.0");
			IIOMetadataNode gce = (IIOMetadataNode) root.getElementsByTagName("GraphicControlExtension").item(0);
			// The delay comes from the first frame's GraphicControlExtension, in hundredths of a
			// second as the GIF format defines it.
			delay[0] = Integer.parseInt(gce.getAttribute("delayTime"));
		}
		return images;
	}

	@Test
	public void gifHasTheFramesInOrderWithDelayAndWatermark() throws Exception {
		start(0, 0);
		CameraActivity.invokeAddFrame(columns(4, 235, 235, 235, 235), 4, 4);
		CameraActivity.invokeAddFrame(columns(4, 16, 16, 16, 16), 4, 4);
		Bitmap mark = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
		mark.setPixel(0, 0, RED);
		File file = tmp.newFile("a.gif");
		// 25 is the delay, as read back below. The return value is the frame count, and it is 0
		// when the file cannot be created, as the last assertion shows.
		int n = CameraActivity.invokeGifCreateStart(file.getPath(), 80, 25, 0, mark, 1, 1);
		assertEquals(2, n);
		for (int i = 0; i < n; i++)
			CameraActivity.invokeGifCreateStep(i, 0, mark, 1, 1);
		CameraActivity.invokeGifCreateFinish();
		int[] delay = new int[1];
		List<BufferedImage> images = readGif(file, delay);
		assertEquals(2, images.size());
		assertEquals(25, delay[0]);
		assertEquals(4, images.get(0).getWidth());
		assertEquals(0xFF000000, images.get(0).getRGB(0, 0));
		// White was added first and black second, but the GIF is expected to open with black and
		// then show white.
		assertEquals(0xFFFEFEFE, images.get(1).getRGB(0, 0));
		// The 1 by 1 red watermark lands on the bottom-right pixel of the 4 by 4 frame.
		assertEquals(RED, images.get(1).getRGB(3, 3));

		// Get and Step2, at half size, with the negative effect
		File second = tmp.newFile("b.gif");
		CameraActivity.invokeGifCreateStart(second.getPath(), 80, 10, 3, null, 0, 0);
		// The bitmap returned here is 2 wide from a 4-wide frame, and step2 then writes it as
		// frame 0.
		Bitmap bm = CameraActivity.invokeGifCreateGet(0, 3, 0);
		assertEquals(2, bm.getWidth());
		CameraActivity.invokeGifCreateStep2(0, bm);
		CameraActivity.invokeGifCreateFinish();
		images = readGif(second, delay);
		assertEquals(1, images.size());
		assertEquals(2, images.get(0).getWidth());
		// White 0xFEFEFE under effect 3 becomes 0x010101.
		assertEquals(0xFF010101, images.get(0).getRGB(1, 1));
		assertEquals(0, CameraActivity.invokeGifCreateStart(tmp.getRoot().getPath() + "/no/such.gif", 80, 10, 0, null, 0, 0));
	}
}
