/*
 * Tests CameraController against Robolectric's camera shadow: frames go in through
 * invokePreviewCallback and results come back through the callback set in setUp. Decoding and
 * timeouts run on the controller's own HandlerThreads, so tests wait on latches and poll instead
 * of only idling the main looper. Test frames are NV21 arrays with a QR code drawn into the Y
 * plane at the preview size in effect. setUp opens the camera through getInstance and startPreview
 * before each test, and tearDown shuts the controller down.
 */
package com.quatevia.barcode.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.quatevia.barcode.DecodeEngine;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class CameraControllerTest {

    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * compareAndSet keeps only the first decoded text, so a later frame cannot overwrite it; done
     * opens on the first result.
     */
    private final AtomicReference<String> decoded = new AtomicReference<>();
    private final CountDownLatch done = new CountDownLatch(1);
    private CameraController controller;

    @Before
    public void setUp() {
        // Registers a single camera, id 0, for the controller to open.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        controller = CameraController.getInstance(app);
        controller.setCallback(result -> {
            decoded.compareAndSet(null, result.getText());
            done.countDown();
        });
        controller.startPreview();
    }

    @After
    public void tearDown() {
        // Null when a test has already shut the controller down itself.
        if (controller != null) {
            controller.shutdown();
        }
    }

    @Test
    public void decodesBarcodeFrameOnDecodeThread() throws Exception {
        controller.startDecoding();
        // A 255 background gives the brightest frame possible.
        sendUntil(frame("QUATEVIA-42", 255), done);
        assertEquals("QUATEVIA-42", decoded.get());
    }

    @Test
    public void frameBufferGoesBackToTheCameraOnlyOnceDecoded() throws Exception {
        // The decoder is still busy when the frame arrives: the camera must not write into it yet
        Semaphore busy = new Semaphore(0);
        ((Handler) field(controller, "decodeHandler")).post(busy::acquireUninterruptibly);
        // handedBack is the buffer count before the test frame arrives; the same list is polled
        // later.
        List<byte[]> buffers = shadowOf(camera()).getAddedCallbackBuffers();
        int handedBack = buffers.size();
        controller.startDecoding();
        byte[] data = frame("HELD", 255);
        shadowOf(camera()).invokePreviewCallback(data);
        // While the decode thread is blocked, no buffer may be handed back.
        assertEquals(handedBack, buffers.size());
        busy.release();
        sendUntil(data, done);
        assertEquals("HELD", decoded.get());
        // Up to 100 × 20 ms = 2 s for the buffer to come back; the very array decoded must be the
        // last one added.
        for (int i = 0; i < 100 && buffers.size() == handedBack; i++) {
            Thread.sleep(20);
        }
        assertSame(data, buffers.get(buffers.size() - 1));
    }

    @Test
    public void darkFrameIsNotDecodedWithAe() throws Exception {
        // The dark frame holds a readable code: only the light threshold keeps it from the decoder
        byte[] dark = frame("DARK", 40);
        // Its Y values are only 0 and 40, so a mean luminance over the Y plane cannot exceed 40 of
        // 255.
        assertEquals("DARK", DecodeEngine.decode(dark, CameraController.PreviewSize.width, CameraController.PreviewSize.height).getText());
        controller.setAeEnabled(true);
        controller.startDecoding();
        shadowOf(camera()).invokePreviewCallback(dark);
        // Had the dark frame been decoded, compareAndSet would have kept DARK; LIT shows it was
        // skipped.
        sendUntil(frame("LIT", 255), done);
        assertEquals("LIT", decoded.get());
    }

    @Test
    public void timeoutCallbackFiresWithoutBarcode() throws Exception {
        CountDownLatch timedOut = new CountDownLatch(1);
        // A 200 ms timeout is reached after about 20 rounds of sendUntil's 10 ms steps.
        controller.setDecodeTimeout(200);
        controller.setTimeoutCallback(timedOut::countDown);
        controller.startDecoding();
        // frame(null, 0) is all zeros, so nothing decodes and only the timeout can open the latch.
        sendUntil(frame(null, 0), timedOut);
        assertEquals(0, timedOut.getCount());
        // The timeout turns decoding off and the result callback is never called.
        assertFalse(controller.isDecodeEnabled());
        assertNull(decoded.get());
    }

    @Test
    public void broadcastStartsDecoding() {
        // Sent through the application context; idling the main looper delivers it.
        app.sendBroadcast(new Intent(CameraController.ACTION_DECODE));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(controller.isDecodeEnabled());
    }

    @Test
    public void cameraOpensAtClosestSizeWithABufferOfThatSizeAndShutdownFreesAll() throws Exception {
        // 1280x800 is not supported: 640x480 is the closest of 320x240 and 640x480
        Camera camera = camera();
        Camera.Size size = camera.getParameters().getPreviewSize();
        assertEquals(640, size.width);
        assertEquals(480, size.height);
        assertEquals(640, CameraController.PreviewSize.width);
        // Only camera id 0 was registered, and the switch is refused.
        assertFalse(controller.switchCamera(CameraController.CameraId.Camera1));

        CameraController closed = controller;
        controller.shutdown();
        controller = null;
        // The camera may be released off the test thread, so this polls up to 100 × 50 ms = 5 s.
        for (int i = 0; i < 100 && !shadowOf(camera).isReleased(); i++) {
            Thread.sleep(50);
        }
        assertTrue(shadowOf(camera).isReleased());
        // All five named HandlerThreads must end after shutdown, each given 5 s to join.
        for (String name : new String[]{"cameraThread", "decodeThread", "imageThread", "timeOutThread", "decodeTimeOutThread"}) {
            HandlerThread thread = (HandlerThread) field(closed, name);
            thread.join(5000);
            assertFalse(name, thread.isAlive());
        }

        // A camera whose closest preview size is larger than 1920x1080 gets a buffer for a whole frame
        shadowOf(camera.getParameters()).initSupportedPreviewSizes();
        // With 4160x3120 supported, the buffer is one whole NV21 frame: 4160 × 3120 × 3 / 2 =
        // 19,468,800 bytes.
        shadowOf(camera.getParameters()).addSupportedPreviewSize(4160, 3120);
        controller = CameraController.getInstance(app);
        controller.startPreview();
        assertEquals(4160 * 3120 * 3 / 2, shadowOf(camera()).getAddedCallbackBuffers().get(0).length);
    }

    private Camera camera() throws Exception {
        return (Camera) field(field(controller, "cameraDriver"), "camera");
    }

    private static Object field(Object owner, String name) throws Exception {
        // getDeclaredField sees only the object's own class, not its superclasses; setAccessible
        // opens private fields.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    // Sends the frame until the latch opens; the library's delays and waits run on the Robolectric
    // clock, so each round moves it on by 10 ms (under the 2 s default decode timeout in 100 rounds)
    private void sendUntil(byte[] data, CountDownLatch latch) throws Exception {
        // Each round waits up to 100 ms of real time for the controller's threads; the loop stops
        // as soon as the latch opens.
        for (int i = 0; i < 100 && latch.getCount() > 0; i++) {
            shadowOf(camera()).invokePreviewCallback(data);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            latch.await(100, TimeUnit.MILLISECONDS);
        }
    }

    // NV21 frame at the preview size in effect, the barcode drawn in the Y plane
    private static byte[] frame(String text, int white) throws Exception {
        int w = CameraController.PreviewSize.width;
        int h = CameraController.PreviewSize.height;
        // NV21 holds w × h luma bytes then w × h / 2 chroma bytes: at 640x480 that is 307,200 +
        // 153,600 = 460,800, and the chroma stays zero.
        byte[] nv21 = new byte[w * h * 3 / 2];
        if (text != null) {
            BitMatrix matrix = new MultiFormatWriter().encode(text, BarcodeFormat.QR_CODE, w, h);
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    // Dark modules get 0 and the rest the given white; (byte) 255 is -1 but reads
                    // as 255 once masked with 0xFF.
                    nv21[y * w + x] = (byte) (matrix.get(x, y) ? 0 : white);
                }
            }
        }
        return nv21;
    }
}
