/*
 * Drives one Android camera for barcode scanning. A process-wide singleton opens the camera on a
 * background handler thread and streams NV21 preview frames through a single reusable callback
 * buffer; while decoding is enabled, each frame goes to a decode thread for an optional exposure
 * check and DecodeEngine.decode. A successful result stops decoding, switches off torch and aimer,
 * and is handed to the DecodeCallback. A per-session timeout on its own thread stops or reports a
 * session that found nothing, and a watchdog thread kills the engine when one frame takes too
 * long. The ConditionVariable cameraClosed makes opening wait for a pending release, and
 * decodeGate ensures one timeout is armed per decode session. Callers set callbacks, call
 * startPreview, then startDecoding or send the ACTION_DECODE broadcast, and finish with shutdown,
 * after which every call that checks ensureOpen throws.
 */
package com.quatevia.barcode.camera;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;
import android.os.Vibrator;
import android.text.TextUtils;
import android.view.Surface;
import android.view.WindowManager;

import com.quatevia.barcode.AEMgr;
import com.quatevia.barcode.AEResult;
import com.quatevia.barcode.BitmapSaver;
import com.quatevia.barcode.DecodeEngine;
import com.quatevia.barcode.DecodeResult;
import com.quatevia.barcode.SaveMode;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Camera and barcode decode controller, wraps Camera to work with formatted barcode data.
 */
public class CameraController {
    /**
     * Intent action the constructor registers broadcastReceiver for; each broadcast starts or
     * toggles decoding as onReceive decides.
     */
    public static final String ACTION_DECODE = "com.quatevia.barcode.ACTION_DECODE";
    /**
     * Set by the first getInstance call and cleared by shutdown; ensureOpen treats null as closed.
     */
    private static CameraController sInstance;

    private Context context;
    /**
     * Passed by stopPreview and closeCamera to the driver, choosing whether stop and release run
     * inline or are posted to the camera thread.
     */
    private boolean releaseSynchronously;
    private Resolution decoderResolution;
    /**
     * Open while no release is in progress. releaseCamera and releaseCameraSynchronous close it
     * during a release and reopen it once the camera is gone, and openCamera blocks on it so an
     * open never overlaps a release.
     */
    private ConditionVariable cameraClosed;
    /**
     * Open while no decode timeout is armed. processFrame closes it on the first frame of a
     * session, and the success path or DecodeTimeoutTask reopens it so the next session can arm a
     * new timeout.
     */
    private ConditionVariable decodeGate;
    private CameraId cameraId;
    /**
     * previewRequested records what the caller asked for, while previewStarted is true only after
     * startPreview succeeded on the open camera; switchCamera uses either one to decide whether to
     * restart preview.
     */
    private boolean previewRequested;
    private boolean previewStarted;
    private boolean torchOnDecode;
    private boolean aimerOnDecode;
    private boolean aeEnabled;
    /**
     * With continuousMode true, the broadcast always starts decoding and a session timeout stops
     * it; pendingRestart matters only when continuousMode is false.
     */
    private boolean continuousMode;
    private boolean pendingRestart;
    private FocusMode focusMode;
    private SurfaceTexture previewTexture;
    private Vibrator vibrator;
    private HandlerThread cameraThread;
    private Handler cameraHandler;
    private HandlerThread imageThread;
    private Handler imageHandler;
    private HandlerThread decodeThread;
    private Handler decodeHandler;
    private Handler uiHandler;
    private Handler mainHandler;
    private HandlerThread timeOutThread;
    private Handler timeOutHandler;
    private Handler delayHandler;
    private CameraDriver cameraDriver;
    private AEMgr aeManager;
    private TimeoutCallback timeoutCallback;
    private DecodeCallback callback;
    private SaveMode saveMode;

    /**
     * Millisecond limits set in the constructor: 5000 to wait for a pending release, 1500 for the
     * open task, 500 before a scheduled autofocus, and 300 for the per-frame watchdog.
     */
    private long cameraOpenTimeoutMs;
    private long latchTimeoutMs;
    private long retryIntervalMs;
    private long minIntervalMs;
    private long autoFocusDelayMs;
    private long killWaitMs;
    /**
     * A frame is decoded only when currentIllAvg >= defaultIllAvg. Both start at 50, so the check
     * passes until AE reports a darker frame.
     */
    private int defaultIllumAvgInit;
    private int defaultIllAvg;
    private int currentIllAvg;
    private long decodeTimeoutMs;
    private long openCameraCostMs;
    private HandlerThread decodeTimeOutThread;
    private Handler decodeTimeOutHandler;
    /**
     * Set by startDecoding; processFrame reports the time from here to a successful decode as the
     * result's total time.
     */
    private long decodeStartTime;
    /**
     * 3110400 is 1920 * 1080 * 3 / 2, the same frame-size formula setDecoderResolution uses, which
     * replaces this array when a camera opens.
     */
    private byte[] frameBuffer = new byte[3110400];
    /**
     * Runs on the thread that delivers broadcasts and drives decoding only through the public
     * startDecoding and stopDecoding.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts are ignored while no camera is open.
            if (cameraDriver.isCameraOpen()) {
                if (!continuousMode) {
                    if (!pendingRestart) {
                        return;
                    }
                    // Outside continuous mode the broadcast toggles decoding
                    if (isDecodeEnabled()) {
                        stopDecoding();
                        return;
                    }
                }
                // Continuous mode reaches this line on every broadcast. Otherwise only a broadcast
                // with pendingRestart set and decoding off gets here, so each such broadcast flips
                // decoding on or off.
                startDecoding();
            }
        }
    };
    private boolean receiverRegistered;
    /**
     * Controller-level locks; the driver declares its own cameraLock, and that one is what the
     * driver's methods synchronize on.
     */
    private Object cameraLock;
    private Object decodeLock;

    /**
     * Operations the controller delegates to the camera backend. The only implementation here is
     * LegacyCameraDriver, which uses android.hardware.Camera.
     */
    private interface CameraDriver {
        boolean openCamera();

        boolean isCameraOpen();

        boolean switchCamera(CameraId cameraId);

        boolean isDecodeEnabled();

        void startDecode();

        void stopDecode();

        void scheduleAutoFocus();

        void releaseCamera(boolean synchronous);

        void startCameraPreview();

        void stopCameraPreview(boolean synchronous);
    }

    /**
     * Selects which device index openCameraSynchronous and isCameraAvailable accept; both compare
     * the constant against the loop index instead of reading the stored index.
     */
    public enum CameraId {
        Camera0(0),
        Camera1(1),
        Camera2(2);

        private int index;

        CameraId(int index) {
            this.index = index;
        }
    }

    public enum Resolution {
        Resolution_1920x1080,
        Resolution_1280x720,
        Resolution_640x480,
        Resolution_1208x800,
        Resolution_1280x800,
        Resolution_1280x960,
        Resolution_4160x3120,
        Resolution_352x288
    }

    public enum FocusMode {
        Focus_Normal,
        Focus_Fix_Normal,
        Focus_Far,
        Focus_Fix_Far
    }

    /**
     * The value of interest is a side effect: constructing a PreviewSize overwrites the static
     * width and height, and callers read those statics. For example, Resolution_1280x800 leaves
     * them at 1280 and 800. A resolution with no case logs and sets 0x0.
     */
    private PreviewSize toPreviewSize(Resolution resolution) {
        switch (resolution) {
        case Resolution_1920x1080:
            return new PreviewSize(1920, 1080);
        case Resolution_1280x720:
            return new PreviewSize(1280, 720);
        case Resolution_352x288:
            return new PreviewSize(352, 288);
        case Resolution_640x480:
            return new PreviewSize(640, 480);
        case Resolution_1280x800:
            return new PreviewSize(1280, 800);
        case Resolution_1280x960:
            return new PreviewSize(1280, 960);
        case Resolution_4160x3120:
            return new PreviewSize(4160, 3120);
        case Resolution_1208x800:
            return new PreviewSize(1208, 800);
        default:
            DebugLog.debug("DL", "Unknown value for resolution:" + resolution);
            return new PreviewSize(0, 0);
        }
    }

    public static class PreviewSize {
        // Static: the most recently created size is the one in effect
        public static int width;
        public static int height;

        /**
         * Writes the shared static fields, so constructing any PreviewSize changes the size that
         * queueFrame attaches to every later frame.
         */
        public PreviewSize(int w, int h) {
            width = w;
            height = h;
        }

        @Override
        public boolean equals(Object obj) {
            return obj != null && obj instanceof PreviewSize && width == width && height == height;
        }

        @Override
        public String toString() {
            return width + "x" + height;
        }
    }

    public interface TimeoutCallback {
        void timeoutCallBack();
    }

    public interface DecodeCallback {
        void receivedDecodedData(DecodeResult decodeResult);
    }

    /**
     * Starts all handler threads before creating the driver, because the driver posts to those
     * threads as soon as it is used.
     */
    private CameraController(Context context) {
        this.cameraOpenTimeoutMs = 5000L;
        this.latchTimeoutMs = 1500L;
        this.retryIntervalMs = 100L;
        this.minIntervalMs = 50L;
        this.autoFocusDelayMs = 500L;
        this.killWaitMs = 300L;
        this.defaultIllumAvgInit = 50;
        this.defaultIllAvg = 50;
        this.currentIllAvg = 50;
        this.decodeTimeoutMs = 2000L;
        this.openCameraCostMs = 0L;
        this.receiverRegistered = false;
        this.cameraLock = new Object();
        this.decodeLock = new Object();
        this.context = context;
        this.releaseSynchronously = false;
        this.decoderResolution = Resolution.Resolution_1280x800;
        this.cameraClosed = new ConditionVariable(true);
        this.decodeGate = new ConditionVariable(true);
        this.cameraId = CameraId.Camera0;
        this.previewRequested = false;
        this.previewStarted = false;
        this.torchOnDecode = false;
        this.aimerOnDecode = false;
        this.aeEnabled = false;
        this.focusMode = FocusMode.Focus_Normal;
        this.defaultIllAvg = this.defaultIllumAvgInit;
        this.currentIllAvg = this.defaultIllAvg;
        // Used by DecodeTimeoutTask for the short buzz when a session times out.
        this.vibrator = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);
        this.previewTexture = new SurfaceTexture(10);
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.uiHandler = new Handler(Looper.getMainLooper());
        // A Handler built without a Looper binds to the constructing thread's Looper, so this
        // constructor must run on a thread that has one; scheduled autofocus tasks run there.
        this.delayHandler = new Handler();
        this.startBackgroundThreads();
        this.startTimeOutThread();
        this.startImageThread();
        this.startDecodeTimeOutThread();
        this.cameraDriver = new LegacyCameraDriver();
        this.aeManager = new AEMgr();
        // The AE manager is configured once here; later setAeEnabled calls only decide whether
        // processFrame consults it.
        this.aeManager.initialize(0, 50, 0, 56, 90);
        this.saveMode = SaveMode.NOTSAVE;
        this.continuousMode = true;
        this.pendingRestart = false;
        // Registered last, after cameraDriver exists, because onReceive dereferences the driver.
        this.context.registerReceiver(this.broadcastReceiver, new IntentFilter(ACTION_DECODE));
        this.receiverRegistered = true;
    }

    /**
     * Owns the android.hardware.Camera instance and its single preview buffer. Preview frames
     * arrive in onPreviewFrame, are queued to the decode thread while decoding is enabled, and the
     * buffer goes back to the camera after each frame, so at most one frame is in flight.
     */
    public class LegacyCameraDriver implements Camera.PreviewCallback, CameraDriver {
        private Camera camera;
        private int cameraIndex;
        private boolean autoFocusAllowed = true;
        private int frameCount = 0;
        /**
         * Guards camera against concurrent use by the camera, decode and caller threads. frameLock
         * instead pairs processFrame's notify with DecodeWatchdog's wait.
         */
        private final Object cameraLock = new Object();
        private final Object frameLock = new Object();
        private List<String> supportedFlashModes = null;
        private List<String> supportedFocusModes;
        Camera.AutoFocusCallback autoFocusCallback = new CameraAutoFocusListener(CameraController.this, this);
        private boolean autoFocusing = false;
        private boolean decodeEnabled = false;
        private volatile boolean frameReady = false;

        private LegacyCameraDriver() {
        }

        /**
         * Opens the camera if needed, then for Focus_Normal tries continuous-picture, then
         * continuous-video, then auto focus, in that order. The first mode that is both supported
         * and accepted is stored as the controller's focusMode.
         */
        public boolean applyFocus(FocusMode focusMode) {
            DebugLog.debug("DL.Camera1", "setFocus(" + focusMode + ")");
            if (!CameraController.this.cameraDriver.openCamera()) {
                return false;
            }
            try {
                switch (focusMode) {
                    case Focus_Normal:
                        if (supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                            DebugLog.debug("DL.Camera1", "setFocusMode(FOCUS_MODE_CONTINUOUS_PICTURE)");
                            if (applyFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                                CameraController.this.focusMode = focusMode;
                                return true;
                            }
                        }

                        if (supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                            DebugLog.debug("DL.Camera1", "setFocusMode(FOCUS_MODE_CONTINUOUS_VIDEO)");
                            if (applyFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                                CameraController.this.focusMode = focusMode;
                                return true;
                            }
                        }

                        DebugLog.debug("DL.Camera1", "setFocusMode(FOCUS_MODE_AUTO)");
                        if (supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                            DebugLog.debug("DL.Camera1", "setFocusMode(FOCUS_MODE_AUTO)");
                            if (applyFocusMode(Camera.Parameters.FOCUS_MODE_AUTO)) {
                                CameraController.this.focusMode = focusMode;
                                return true;
                            }
                        }
                        // No mode applied, or the requested mode is not Focus_Normal: false is
                        // returned and the stored focusMode is left unchanged.
                        break;

                    default:
                        break;
                }
                return false;
            } catch (Exception ex) {
                DebugLog.debug("DL.Camera1", "setFocus(" + ex + ")");
                return false;
            }
        }

        /**
         * Sets the focus mode on the open camera, then calls startAutoFocus. startAutoFocus only
         * starts a focus cycle when the new mode is FOCUS_MODE_AUTO and preview is running.
         */
        private boolean applyFocusMode(String mode) {
            try {
                synchronized (cameraLock) {
                    Camera.Parameters p = this.camera.getParameters();
                    p.setFocusMode(mode);
                    this.camera.setParameters(p);
                    this.startAutoFocus();
                    return true;
                }
            } catch (Exception ex) {
                return false;
            }
        }

        private String getCurrentFocusMode() {
            try {
                return this.camera.getParameters().getFocusMode();
            } catch (Exception ex) {
                return null;
            }
        }

        /**
         * Runs on the camera thread, or inline when openCamera is already on it. Opens the device
         * whose index matches cameraId, caches its supported flash and focus modes, wires the
         * preview texture and callback, and registers one buffer.
         */
        private boolean openCameraSynchronous() {
            DebugLog.debug("DL.Camera1", "openCameraSynchronous()");
            synchronized (cameraLock) {
                int count = Camera.getNumberOfCameras();
                boolean opened = false;

                for (int i = 0; i < count; ++i) {
                    Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
                    Camera.getCameraInfo(i, cameraInfo);
                    DebugLog.debug("DL.Camera1", "cameraInfo.facing == " + cameraInfo.facing + "  this.mCameraType == " + cameraId);
                    // Camera0 accepts index 0, Camera1 index 1 and Camera2 index 2. If fewer
                    // devices exist, nothing opens and false is returned.
                    if (i == 0 && cameraId == CameraId.Camera0 || i == 1 && cameraId == CameraId.Camera1
                            || cameraId == CameraId.Camera2 && i == 2) {
                        DebugLog.debug("DL.Camera1", "mCamera = Camera.open(" + i + ")");
                        try {
                            camera = Camera.open(i);
                            if (camera != null) {
                                cameraIndex = i;
                                Camera.Parameters p = camera.getParameters();
                                supportedFlashModes = p.getSupportedFlashModes();
                                this.supportedFocusModes = p.getSupportedFocusModes();
                                DebugLog.debug("DL.Camera1", "mCamera.setPreviewCallbackWithBuffer(this)");
                                // With a buffered callback, frames are delivered only while a
                                // buffer is queued, which is why every consumer of a frame must
                                // hand the buffer back.
                                camera.setPreviewCallbackWithBuffer(this);
                                camera.setPreviewTexture(previewTexture);
                                // setDecoderResolution reallocates frameBuffer for the chosen
                                // preview size, so it must run before addCallbackBuffer registers
                                // that array.
                                setDecoderResolution(decoderResolution);
                                camera.addCallbackBuffer(frameBuffer);
                                break;
                            }
                            DebugLog.debug("DL.Camera1", "Could not open camera!");
                            return false;
                        } catch (Exception ex) {
                            DebugLog.debug("DL.Camera1", "Camera.open(): " + ex);
                            // After an exception camera is still null, so the loop ends and the
                            // method reports false.
                            break;
                        }
                    }
                }

                if (this.camera != null) {
                    opened = true;
                }

                return opened;
            }
        }

        @Override
        public void scheduleAutoFocus() {
            delayHandler.postDelayed(new AutoFocusTask(this), autoFocusDelayMs);
        }

        /**
         * Stores the resolution and, if a camera is open, sets the preview size and resizes
         * frameBuffer. Picture size is matched on a best-effort basis.
         */
        public void setDecoderResolution(Resolution resolution) {
            Camera.Parameters p;
            DebugLog.debug("DL.Camera1", "setDecoderResolution(" + resolution + ")");
            // Recorded even with no camera, so the next openCameraSynchronous applies it.
            decoderResolution = resolution;
            if (camera != null) {
                try {
                    // Only the side effect on PreviewSize.width and height is used, not the
                    // returned object.
                    toPreviewSize(resolution);
                    PreviewSizeFinder.getClosestPreviewSize(this.camera, PreviewSize.width, PreviewSize.height);
                    p = this.camera.getParameters();
                    DebugLog.debug("DL.Camera1", "p.setPreviewSize(" + PreviewSize.width + ", " + PreviewSize.height + ")");
                    p.setPreviewSize(PreviewSize.width, PreviewSize.height);
                    this.camera.setParameters(p);
                    // The callback buffer holds one NV21 frame of this preview size
                    frameBuffer = new byte[PreviewSize.width * PreviewSize.height * 3 / 2];
                    try {
                        // Kept in a separate try so a rejected picture size leaves the preview
                        // size that was just applied in place.
                        p.setPictureSize(PreviewSize.width, PreviewSize.height);
                        this.camera.setParameters(p);
                    } catch (Exception pictureSizeError) {
                        DebugLog.debug("DL.Camera1", "Could not set picture size to match preview size: " + pictureSizeError);
                    }
                } catch (Exception ex) {
                    DebugLog.debug("DL.Camera1", "setDecoderResolution(" + resolution + "):" + ex);
                }
            }
        }

        @Override
        public void releaseCamera(boolean synchronous) {
            DebugLog.debug("DL.Camera1", "releaseCamera(synchronous " + synchronous + ")");
            if (camera == null) {
                DebugLog.debug("DL.Camera1", "releaseCamera(): camera already closed");
                cameraClosed.open();
                return;
            }

            // block(1) waits at most 1 ms and returns true only if no other release currently
            // holds the gate.
            if (cameraClosed.block(1)) {
                cameraClosed.close();
                if (!synchronous) {
                    // The task is dropped if the camera handler is gone, since post only logs in
                    // that case.
                    CameraController.this.post(new ReleaseCameraTask(this));
                    return;
                }

                this.releaseCameraSynchronous();
                return;
            }
            DebugLog.debug("DL.Camera1", "releaseCamera(): releaseCamera() already pending");
        }

        /**
         * While decoding, the buffer travels with the task and comes back later. Otherwise it
         * returns to the camera immediately so preview keeps flowing.
         */
        public void queueFrame(byte[] data) {
            if (this.decodeEnabled) {
                // Captures the static preview size at queue time, which matches the buffer as long
                // as the resolution is not changed mid-stream.
                decodeHandler.post(new DecodeFrameTask(this, data, PreviewSize.width, PreviewSize.height));
            } else {
                camera.addCallbackBuffer(data);
            }
        }

        /**
         * Carries one frame to the decode thread. The buffer is handed back in a finally block, so
         * a decoder exception cannot starve the camera of buffers.
         */
        public class DecodeFrameTask implements Runnable {
            private LegacyCameraDriver driver;
            private byte[] data;
            private int width;
            private int height;

            DecodeFrameTask(LegacyCameraDriver driver, byte[] data, int width, int height) {
                this.driver = driver;
                this.data = data;
                this.width = width;
                this.height = height;
            }

            @Override
            public void run() {
                try {
                    LegacyCameraDriver.this.processFrame(data, width, height);
                } finally {
                    // The camera gets the buffer back only once the frame has been read
                    synchronized (cameraLock) {
                        // After a release camera is null and the buffer is dropped; the next open
                        // registers the current frameBuffer again.
                        if (camera != null) {
                            camera.addCallbackBuffer(data);
                        }
                    }
                }
            }
        }

        /**
         * Runs on the decode thread for each queued frame. It arms the session timeout on the
         * first frame, starts a watchdog, optionally measures exposure, decodes, and on success
         * ends the session and delivers the result.
         */
        public void processFrame(byte[] data, int width, int height) {
            // Only the first frame after the gate opens arms DecodeTimeoutTask. With the default
            // decodeTimeoutMs of 2000, a session that never succeeds times out 2 s after its first
            // frame.
            if (decodeGate.block(1)) {
                decodeGate.close();
                decodeTimeOutHandler.postDelayed(new DecodeTimeoutTask(this), decodeTimeoutMs);
            }

            if (timeOutHandler != null) {
                // The watchdog waits on frameLock. If the notify below does not arrive within
                // killWaitMs, it kills the engine.
                timeOutHandler.post(new DecodeWatchdog(frameLock));
            }

            if (aeEnabled) {
                long aeStart = System.currentTimeMillis();
                // Updates currentIllAvg from this frame; with AE off, the value stays at the 50
                // set by setAeEnabled or the constructor.
                AEResult aeResult = aeManager.caculateFrameAE(data, width, height);
                DebugLog.debug("DL.doDecode", "caculateFrameAE takes " + (System.currentTimeMillis() - aeStart) + "ms");
                DebugLog.debug("DL.doDecode", "illumAvg:" + aeResult.getIllumAvg());
                currentIllAvg = aeResult.getIllumAvg();
            }

            long decodeBegin = System.currentTimeMillis();
            DecodeResult decodeResult;
            // For example, an illumAvg of 42 against the threshold of 50 skips decoding for this
            // frame, and the null result is logged as a failure.
            if (currentIllAvg >= defaultIllAvg) {
                DebugLog.debug("DL.doDecode", "currentIllAvg >= defaultIllAvg:" + currentIllAvg + ">=" + defaultIllAvg);
                decodeResult = DecodeEngine.decode(data, width, height);
            } else {
                decodeResult = null;
            }

            long decodeCost = System.currentTimeMillis() - decodeBegin;
            DebugLog.verbose("DL.doDecode", "It takes " + decodeCost + " ms to decode!");
            // Wakes the watchdog as soon as decoding returns, so a fast frame never triggers
            // DecodeEngine.kill.
            synchronized (frameLock) {
                frameLock.notify();
            }

            // Preview save modes store every processed frame; the decode-success modes below store
            // only frames that decoded.
            switch (saveMode) {
                case SAVEPREVIEWALLBMP:
                case SAVEPREVIEWLASTBMP:
                    BitmapSaver.save(context, data, width, height, saveMode);
                    break;
                default:
                    break;
            }

            // A result counts only when it has non-empty text.
            if (decodeResult != null && !TextUtils.isEmpty(decodeResult.getText())) {
                long totalCost = System.currentTimeMillis() - decodeStartTime;
                // Cancels the pending session timeout and reopens the gate so the next session
                // arms a fresh one.
                decodeTimeOutHandler.removeCallbacksAndMessages(null);
                decodeGate.open();
                if (torchOnDecode) {
                    CameraController.this.turnOffTorch();
                }

                if (aimerOnDecode) {
                    CameraController.this.aimerOff();
                }

                switch (saveMode) {
                    case SAVEDECODESUCCESSALLBMP:
                    case SAVEDECODESUCCESSLASTBMP:
                        BitmapSaver.save(context, data, width, height, saveMode);
                        break;
                    default:
                        break;
                }

                DebugLog.verbose("DL.doDecode", "Decoding is success:" + decodeResult.getText());
                decodeResult.setDecodeTime(decodeCost);
                decodeResult.setTotalTime(totalCost);
                // Decoding is switched off before the callback runs, so frames arriving meanwhile
                // go straight back to the camera instead of being queued. The callback must
                // already be set by setCallback by this point.
                CameraController.this.stopDecoding();
                callback.receivedDecodedData(decodeResult);
                decodeHandler.removeCallbacksAndMessages(null);
            } else {
                DebugLog.verbose("DL.doDecode", "Decoding is failure:" + decodeResult);
            }

            // Clears any frame tasks still queued behind this one, and any pending watchdog, on
            // both outcomes.
            decodeHandler.removeCallbacksAndMessages(null);
            if (timeOutHandler != null) {
                timeOutHandler.removeCallbacksAndMessages(null);
            }
        }

        /**
         * True when the device index for cameraId exists; for example, with two cameras, Camera0
         * and Camera1 are available and Camera2 is not.
         */
        public boolean isCameraAvailable(CameraId cameraId) {
            int count = Camera.getNumberOfCameras();

            for (int i = 0; i < count; ++i) {
                Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
                Camera.getCameraInfo(i, cameraInfo);
                if (i == 0 && cameraId == CameraId.Camera0 || i == 1 && cameraId == CameraId.Camera1
                        || cameraId == CameraId.Camera2 && i == 2) {
                    return true;
                }
            }

            return false;
        }

        /**
         * Stops preview first, then under the driver lock detaches the callback, releases the
         * device and reopens cameraClosed, so waiting openCamera calls can proceed.
         */
        public void releaseCameraSynchronous() {
            DebugLog.debug("DL.Camera1", "releaseCameraSynchronous()");

            try {
                this.stopCameraPreviewSynchronous();
                synchronized (cameraLock) {
                    if (this.camera == null) {
                        DebugLog.debug("DL.Camera1", "releaseCamera(): camera already closed");
                        cameraClosed.open();
                        return;
                    }
                    // Marks the release in progress for the inline path, where releaseCamera has
                    // not already closed the gate.
                    cameraClosed.close();
                    DebugLog.debug("DL.Camera1", "mCamera.setPreviewCallbackWithBuffer(null)");
                    this.camera.setPreviewCallbackWithBuffer(null);
                    DebugLog.debug("DL.Camera1", "mCamera.release()");
                    this.camera.release();
                    this.camera = null;
                    cameraClosed.open();
                }
            } catch (Exception ex) {
                DebugLog.debug("DL.Camera1", "Error in releaseCameraSynchronous(): " + ex);
            }
        }

        @Override
        public void stopCameraPreview(boolean synchronous) {
            DebugLog.debug("DL.Camera1", "stopCameraPreview(synchronous " + synchronous + ")");
            previewRequested = false;

            if (this.camera == null) {
                DebugLog.debug("DL.Camera1", "stopCameraPreview(): Preview is already stopped");
                return;
            }

            if (!previewStarted) {
                DebugLog.debug("DL.Camera1", "stopCameraPreview(): Preview is already stopped");
                return;
            }

            aeManager.setFlashOn(false);
            aeManager.setAimerOn(false);
            previewStarted = false;
            this.camera.cancelAutoFocus();
            DebugLog.debug("DL.Camera1", "cancelled auto focus");

            try {
                if (synchronous) {
                    stopCameraPreviewSynchronous();
                } else {
                    CameraController.this.post(new StopPreviewTask(this));
                }
            } catch (Exception ex) {
                DebugLog.debug("DL.Camera1", "Error in stopCameraPreview(): " + ex);
            }
            // Callers such as closeCamera that release again afterwards find the camera null or
            // the release pending, so the repeat only logs.
            this.releaseCamera(synchronous);
        }

        @Override
        public boolean switchCamera(CameraId cameraId) {
            if (!isCameraAvailable(cameraId)) {
                return false;
            }
            if (CameraController.this.cameraId == cameraId) {
                CameraController.this.cameraId = cameraId;
                return true;
            }

            boolean wasPreviewRunning = previewRequested || previewStarted;
            boolean hadCamera = this.camera != null;

            if (hadCamera) {
                // Synchronous stop and release make sure the old device is gone before the new
                // index is opened.
                stopCameraPreview(true);
                releaseCamera(true);
            }

            CameraController.this.cameraId = cameraId;
            // Cached capabilities belong to the old device; openCameraSynchronous fills them again
            // for the new one.
            this.supportedFocusModes = null;
            supportedFlashModes = null;
            // With no camera open, only the id changes and the next startPreview opens the new
            // device.
            if (hadCamera) {
                if (!openCamera()) {
                    return false;
                }

                if (wasPreviewRunning) {
                    this.startCameraPreview();
                }
            }

            return true;
        }

        @Override
        public boolean isDecodeEnabled() {
            return this.decodeEnabled;
        }

        /**
         * Detaches the preview callback before stopPreview so no frame arrives mid-stop, then
         * resets the focusing and frame flags.
         */
        public void stopCameraPreviewSynchronous() {
            DebugLog.debug("DL.Camera1", "stopCameraPreviewSynchronous()");
            try {
                synchronized (cameraLock) {
                    if (this.camera == null) {
                        DebugLog.debug("DL.Camera1", "stopCameraPreviewSynchronous(): mCamera is null!");
                        return;
                    }

                    DebugLog.debug("DL.Camera1", "mCamera.setPreviewCallbackWithBuffer(null)");
                    camera.setPreviewCallbackWithBuffer(null);
                    DebugLog.debug("DL.Camera1", "mCamera.stopPreview()");
                    this.camera.stopPreview();
                    this.autoFocusing = false;
                    this.frameReady = false;
                }
            } catch (Exception ex) {
                DebugLog.debugWithThrowable("DL.Camera1", "Error in stopCameraPreviewSynchronous():", ex);
            }
        }

        @Override
        public void startCameraPreview() {
            DebugLog.debug("DL.Camera1", "startCameraPreview()");
            previewRequested = true;
            frameReady = false;
            if (!previewStarted) {
                try {
                    if (!openCamera()) {
                        return;
                    }

                    synchronized (cameraLock) {
                        // Orientation must be set before startPreview, using the cameraIndex that
                        // openCameraSynchronous just recorded.
                        int displayOrientation = getDisplayOrientation();
                        DebugLog.debug("DL.Camera1", "mCamera.setDisplayOrientation(" + displayOrientation + ")");
                        this.camera.setDisplayOrientation(displayOrientation);
                        DebugLog.debug("DL.Camera1", "mCamera.startPreview()");
                        this.camera.startPreview();
                        previewStarted = true;
                        // Runs after previewStarted is set, so an auto focus mode can start its
                        // focus cycle immediately.
                        applyFocus(focusMode);
                    }
                } catch (Exception ex) {
                    DebugLog.debug("DL.Camera1", "Exception: " + ex);
                }
            } else {
                DebugLog.debug("DL.Camera1", "startCameraPreview() preview already started");
            }
        }

        /**
         * Starts one focus cycle only for FOCUS_MODE_AUTO with preview running; continuous modes
         * and stopped previews only log the skip.
         */
        public void startAutoFocus() {
            String message;
            DebugLog.debug("DL.Camera1", "startAutoFocus() mCamera=" + this.camera + " mFocusMode=" + focusMode +
                    " mPreviewStarted=" + previewStarted);
            if (this.camera != null && Camera.Parameters.FOCUS_MODE_AUTO.equals(this.getCurrentFocusMode()) && previewStarted) {
                try {
                    DebugLog.debug("DL.Camera1", "mCamera.autoFocus(autoFocusCallBack)");
                    this.camera.autoFocus(this.autoFocusCallback);
                    this.autoFocusing = true;
                    return;
                } catch (Exception ex) {
                    message = "mCamera.autoFocus(autoFocusCallback): " + ex;
                }
            } else {
                message = "Skipping mCamera.autoFocus(autoFocusCallback)";
            }

            DebugLog.debug("DL.Camera1", message);
        }

        @Override
        public void startDecode() {
            decodeEnabled = true;
        }

        @Override
        public void stopDecode() {
            decodeEnabled = false;
            if (CameraController.this.aimerOnDecode) {
                CameraController.this.aimerOff();
            }

            if (CameraController.this.torchOnDecode) {
                CameraController.this.turnOffTorch();
            }

            if (CameraController.this.aeEnabled) {
                CameraController.this.aeManager.endAE();
            }
        }

        /**
         * Converts display rotation to a camera display orientation. For a back camera mounted at
         * 90 with the display rotated 90 the result is (90 - 90 + 360) % 360 = 0. For a front
         * camera at 270 and rotation 0 it is (360 - 270) % 360 = 90, which compensates for the
         * mirrored preview.
         */
        public int getDisplayOrientation() {
            int rotation;

            switch (((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation()) {
                case Surface.ROTATION_90: {
                    rotation = 90;
                    break;
                }
                case Surface.ROTATION_180: {
                    rotation = 180;
                    break;
                }
                case Surface.ROTATION_270: {
                    rotation = 270;
                    break;
                }
                default: {
                    rotation = 0;
                    break;
                }
            }

            Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
            Camera.getCameraInfo(this.cameraIndex, cameraInfo);
            int orientation;
            if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                orientation = (cameraInfo.orientation + rotation) % 360;
                return (360 - orientation) % 360;
            }

            return (cameraInfo.orientation - rotation + 360) % 360;
        }

        @Override
        public synchronized boolean openCamera() {
            // On timeout it logs and continues, so the open may still race a slow release.
            if (!CameraController.this.cameraClosed.block(CameraController.this.cameraOpenTimeoutMs)) {
                DebugLog.debug("DL.Camera1", "openCamera():Timeout waiting camera to close!");
            }

            if (this.camera != null) {
                return true;
            }

            // The camera thread must open inline, because posting to itself and waiting on the
            // latch would block the very thread that has to run the task.
            if (Thread.currentThread() == CameraController.this.cameraThread) {
                DebugLog.debug("DL.Camera1", "openCamera() called on background thread!");
                return this.openCameraSynchronous();
            }

            // Open on the camera background thread and wait for it
            try {
                boolean[] opened = new boolean[1];
                CountDownLatch latch = new CountDownLatch(1);
                // If the camera handler is missing, the task is never run and the wait below times
                // out.
                CameraController.this.post(new OpenCameraTask(this, opened, latch));
                DebugLog.debug("DL.Camera1", "Waiting for camera to open...");
                // The await result is not checked. If 1500 ms pass first, opened[0] is still false
                // and the method returns false, even if the posted task finishes the open later.
                latch.await(CameraController.this.latchTimeoutMs, TimeUnit.MILLISECONDS);
                DebugLog.debug("DL.Camera1", "b[0]: " + opened[0] + " this.mCamera:" + this.camera);
                return opened[0] && this.camera != null;
            } catch (InterruptedException ex) {
                DebugLog.debug("DL.Camera1", "Timeout waiting for camera to open");
                return false;
            }
        }

        /**
         * Opens the camera on the camera thread, records how long it took, and writes the result
         * before counting down so the waiting caller sees it.
         */
        public class OpenCameraTask implements Runnable {
            private LegacyCameraDriver driver;
            private boolean[] result;
            private CountDownLatch latch;

            OpenCameraTask(LegacyCameraDriver driver, boolean[] result, CountDownLatch latch) {
                this.driver = driver;
                this.result = result;
                this.latch = latch;
            }

            @Override
            public void run() {
                DebugLog.debug("DL.Camera1", "into run() method to open  Camera");
                long start = System.currentTimeMillis();
                this.result[0] = LegacyCameraDriver.this.openCameraSynchronous();
                DebugLog.debug("DL", "open camera cost " + (System.currentTimeMillis() - start) + " ms");
                DebugLog.debug("DL", "this.b[0]: " + this.result[0] + " Camera1.this.mcamera:" + LegacyCameraDriver.this.camera);
                CameraController.this.openCameraCostMs = System.currentTimeMillis() - start;
                this.latch.countDown();
            }
        }

        public void clearAutoFocusing() {
            this.autoFocusing = false;
        }

        @Override
        public boolean isCameraOpen() {
            return this.camera != null;
        }

        @Override
        public void onPreviewFrame(byte[] data, Camera camera) {
            if (this.camera == camera) {
                DebugLog.verbose("DL.Camera1", "onPreviewFrame.onPreviewFrame: startDecoding-" + decodeEnabled);
                if (decodeEnabled) {
                    try {
                        this.queueFrame(data);
                        // The decode task hands the buffer back
                        return;
                    } catch (Exception ex) {
                        DebugLog.verbose("DL.Camera1", "onPreviewFrame.startDecode():" + ex);
                    }
                }
            }

            camera.addCallbackBuffer(data);
        }

        /**
         * Kills the decode engine when a frame is not decoded within killWaitMs.
         */
        public class DecodeWatchdog implements Runnable {
            private Object lock;

            public DecodeWatchdog(Object lock) {
                this.lock = lock;
            }

            /**
             * Waits on the lock for up to killWaitMs. If at least that long passed, the frame is
             * treated as stuck and the engine is killed. For example, a notify after 120 ms leaves
             * the engine alone, while no notify lets about 300 ms elapse and triggers the kill.
             */
            @Override
            public void run() {
                long start = System.currentTimeMillis();

                try {
                    synchronized (lock) {
                        lock.wait(CameraController.this.killWaitMs);
                    }
                } catch (InterruptedException ex) {
                }
                long elapsed = System.currentTimeMillis() - start;
                DebugLog.debug("Timeout", "time:" + elapsed);

                if (elapsed >= CameraController.this.killWaitMs) {
                    DebugLog.debug("kill", "DecodeEngine.kill() and It takes " + elapsed);
                    DecodeEngine.kill();
                }

                if (timeOutHandler != null) {
                    timeOutHandler.removeCallbacksAndMessages(null);
                }
            }
        }
    }

    /**
     * Fires decodeTimeoutMs after a session's first frame unless a successful decode removed it
     * first. If decoding is still on, it ends the session in continuous mode, switches torch and
     * aimer off, buzzes, re-arms them when pendingRestart is set, and notifies timeoutCallback.
     */
    public class DecodeTimeoutTask implements Runnable {
        LegacyCameraDriver legacyDriver;

        public DecodeTimeoutTask(LegacyCameraDriver legacyDriver) {
            this.legacyDriver = legacyDriver;
        }

        @Override
        public void run() {
            DebugLog.debug("DL", "DecodeTimeOutRunnable.run()");
            // A session that already stopped does nothing except reopen the gate.
            if (legacyDriver.decodeEnabled) {
                // Outside continuous mode decoding stays enabled after a timeout; only the torch,
                // aimer and callback handling run.
                if (continuousMode) {
                    stopDecoding();
                    if (aeEnabled) {
                        aeManager.endAE();
                    }
                }

                if (aimerOnDecode) {
                    DebugLog.debug("DL", "DecodeTimeOutRunnable.run().aimerOff");
                    aimerOff();
                }

                if (torchOnDecode) {
                    DebugLog.debug("DL", "DecodeTimeOutRunnable.run().torchOff");
                    turnOffTorch();
                }

                // Pattern {20, 50} with repeat -1 waits 20 ms, vibrates 50 ms once and does not
                // repeat.
                vibrator.vibrate(new long[]{20L, 50L}, -1);
                if (aimerOnDecode && pendingRestart) {
                    aimerOn();
                }

                if (torchOnDecode && pendingRestart) {
                    turnOnTorch();
                }

                if (timeoutCallback != null) {
                    timeoutCallback.timeoutCallBack();
                }
            }

            // Always reopened, so the next frame can arm a new timeout.
            decodeGate.open();
        }
    }

    /**
     * Runs the task on the camera thread. If the handler is null, the task is dropped and only
     * logged.
     */
    private void post(Runnable runnable) {
        if (cameraHandler != null) {
            DebugLog.debug("DL", "this.mCameraBackgroundHandler.post(runnable):" + runnable);

            cameraHandler.post(runnable);
        } else {
            DebugLog.debug("DL", "mCameraBackgroundHandler is null!");
        }
    }

    /**
     * Lazily creates the singleton; the context from the first call is kept for the instance's
     * lifetime and later arguments are ignored.
     */
    public static CameraController getInstance(Context applicationContext) {
        if (sInstance == null) {
            sInstance = new CameraController(applicationContext);
        }

        return sInstance;
    }

    /**
     * Checks the static instance, so after shutdown every guarded method throws
     * IllegalStateException until getInstance builds a new controller.
     */
    private void ensureOpen() {
        if (sInstance == null) {
            DebugLog.debug("DL", "Shared object has already been closed!");
            throw new IllegalStateException("Shared object has already been closed!");
        }
    }

    public void unregisterReceiver() {
        if (this.receiverRegistered) {
            this.context.unregisterReceiver(this.broadcastReceiver);
        }
    }

    /**
     * Read when a session arms its timeout, so a change applies from the next session onward.
     */
    public void setDecodeTimeout(long timeout) {
        this.decodeTimeoutMs = timeout;
    }

    public void setTimeoutCallback(TimeoutCallback callback) {
        DebugLog.debug("DL", "setTimeoutCallback(" + callback + ")");
        this.ensureOpen();
        this.timeoutCallback = callback;
    }

    public void setCallback(DecodeCallback callback) {
        DebugLog.debug("DL", "setCallback(" + callback + ")");
        this.ensureOpen();
        this.callback = callback;
    }

    public void setTorchOnDecode(boolean flag) {
        this.torchOnDecode = flag;
    }

    public boolean switchCamera(CameraId camId) {
        this.ensureOpen();
        return this.cameraDriver.switchCamera(camId);
    }

    /**
     * Returns the broadcast and timeout handling to continuous behaviour and clears any pending
     * restart.
     */
    public void resetToContinuous() {
        this.continuousMode = true;
        this.pendingRestart = false;
    }

    /**
     * Turning AE off resets both illumination values to the initial 50, so the threshold check in
     * processFrame passes for every frame.
     */
    public void setAeEnabled(boolean flag) {
        this.aeEnabled = flag;
        if (!flag) {
            this.defaultIllAvg = this.defaultIllumAvgInit;
            this.currentIllAvg = this.defaultIllAvg;
        }
    }

    public void setAimerOnDecode(boolean flag) {
        this.aimerOnDecode = flag;
    }

    public boolean isDecodeEnabled() {
        return this.cameraDriver.isDecodeEnabled();
    }

    public void turnOnTorch() {
        this.aeManager.setFlashOn(true);
    }

    public void setLogLevel(boolean isVerbose) {
        int level = isVerbose ? 1 : 4;
        DebugLog.setLogLevel(level);
    }

    public void turnOffTorch() {
        this.aeManager.setFlashOn(false);
    }

    public void aimerOn() {
        this.aeManager.setAimerOn(true);
    }

    public void aimerOff() {
        this.aeManager.setAimerOn(false);
    }

    public void requestAutoFocus() {
        this.ensureOpen();
        this.cameraDriver.scheduleAutoFocus();
    }

    /**
     * Closes the camera and unregisters the receiver before ending the threads, so no broadcast or
     * posted task can reach a controller whose threads are gone.
     */
    public void shutdown() {
        DebugLog.debug("DL", "closeSharedObject()");
        this.ensureOpen();
        this.closeCamera();
        this.unregisterReceiver();
        // Free the preview texture and end the threads once what is queued on them has run
        this.post(this.previewTexture::release);
        // quitSafely lets messages already queued run before each looper stops, including the
        // release posted just above.
        this.cameraThread.quitSafely();
        this.decodeThread.quitSafely();
        this.imageThread.quitSafely();
        this.timeOutThread.quitSafely();
        this.decodeTimeOutThread.quitSafely();
        // From here on, ensureOpen fails for any further call.
        sInstance = null;
    }

    /**
     * Creates the camera thread and, only on that first start, the decode thread; a later call
     * finds cameraThread set and changes nothing.
     */
    public synchronized void startBackgroundThreads() {
        DebugLog.debug("DL", "startBackgroundThread()");
        if (this.cameraThread != null) {
            DebugLog.debug("DL", "Background thread already started!");
        } else {
            this.cameraThread = new HandlerThread("CameraBackground", Process.THREAD_PRIORITY_BACKGROUND);
            this.cameraThread.start();
            this.cameraHandler = new Handler(this.cameraThread.getLooper());
            DebugLog.debug("DL", "startDecodeBackgroundThread()");
            if (this.decodeThread != null) {
                DebugLog.debug("DL", "The Decode thread already started!");
            } else {
                this.decodeThread = new HandlerThread("DoDocodeBackground", Process.THREAD_PRIORITY_BACKGROUND);
                this.decodeThread.start();
                this.decodeHandler = new Handler(this.decodeThread.getLooper());
            }
        }
    }

    public synchronized void startImageThread() {
        DebugLog.debug("DL", "startImageThread()");
        if (this.imageThread != null) {
            DebugLog.debug("DL", "save Image thread already started!");
        } else {
            this.imageThread = new HandlerThread("ImageBackground", Process.THREAD_PRIORITY_BACKGROUND);
            this.imageThread.start();
            this.imageHandler = new Handler(this.imageThread.getLooper());
        }
    }

    public synchronized void startDecodeTimeOutThread() {
        DebugLog.debug("DL", "startDecodeTimeOutThread()");
        if (this.decodeTimeOutThread != null) {
            DebugLog.debug("DL", "decode time out thread already started!");
        } else {
            this.decodeTimeOutThread = new HandlerThread("DecodeTimeOutBackground", Process.THREAD_PRIORITY_BACKGROUND);
            this.decodeTimeOutThread.start();
            this.decodeTimeOutHandler = new Handler(this.decodeTimeOutThread.getLooper());
        }
    }

    public synchronized void startTimeOutThread() {
        if (this.timeOutThread != null) {
            DebugLog.debug("DL", "time out thread already started!");
        } else {
            this.timeOutThread = new HandlerThread("timeOutThread", Process.THREAD_PRIORITY_BACKGROUND);
            this.timeOutThread.start();
            this.timeOutHandler = new Handler(this.timeOutThread.getLooper());
        }
    }

    /**
     * Lists info for every device index, in the same order that CameraId selects from.
     */
    public List<Camera.CameraInfo> getCameraInfos() {
        List<Camera.CameraInfo> cameraInfos = new ArrayList<>();
        int count = Camera.getNumberOfCameras();

        for (int i = 0; i < count; ++i) {
            Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
            Camera.getCameraInfo(i, cameraInfo);
            cameraInfos.add(cameraInfo);
        }

        return cameraInfos;
    }

    public void startPreview() {
        DebugLog.debug("DL", "startCameraPreview()");
        this.ensureOpen();
        this.cameraDriver.startCameraPreview();
    }

    /**
     * Because the driver releases the camera after stopping preview, a later startPreview reopens
     * the device.
     */
    public void stopPreview() {
        this.ensureOpen();
        this.cameraDriver.stopCameraPreview(this.releaseSynchronously);
    }

    /**
     * Disables decoding first so no new frame is queued, then stops preview and releases the
     * camera using the same synchronous setting.
     */
    public void closeCamera() {
        DebugLog.debug("DL", "closeCamera()");
        this.ensureOpen();
        this.stopDecoding();
        this.stopPreview();
        this.cameraDriver.releaseCamera(this.releaseSynchronously);
    }

    /**
     * Synchronized on the controller, so concurrent stops from the timeout, decode and broadcast
     * paths run one at a time.
     */
    public synchronized void stopDecoding() {
        DebugLog.debug("DL", "stopDecoding()");
        this.ensureOpen();
        this.cameraDriver.stopDecode();
    }

    /**
     * Switches on the aimer, torch and AE as configured, records the session start used for total
     * time, and then enables frame decoding; the next frame that processFrame sees arms the
     * session timeout.
     */
    public void startDecoding() {
        if (aimerOnDecode) {
            this.aimerOn();
        }

        if (torchOnDecode) {
            this.turnOnTorch();
        }

        if (this.aeEnabled) {
            this.aeManager.beginAE();
        }

        this.decodeStartTime = System.currentTimeMillis();
        DebugLog.debug("DL", "startDecoding()");
        this.ensureOpen();
        this.cameraDriver.startDecode();
    }
}
