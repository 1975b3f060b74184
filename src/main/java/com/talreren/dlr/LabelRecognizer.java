package com.talreren.dlr;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.Log;

import com.talreren.core.BarcodeResult;
import com.talreren.core.ImageData;
import com.talreren.core.ImageSource;
import com.talreren.core.Quadrilateral;
import com.talreren.dce.CameraEnhancer;
import com.talreren.dce.DCECameraView;
import com.talreren.dce.DCEDrawingLayer;
import com.talreren.dce.DCEFrame;
import com.talreren.dce.DrawingItem;
import com.talreren.dce.QuadDrawingItem;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The LabelRecognizer class includes multiple useful instance functions and static functions for using the Talreren Label Recognizer SDK.<br>
 * Instance functions:
 * <UL>
 * <LI>the instance functions for label data reading demand.
 * <LI>the instance functions for runtime settings processing demand.
 * <LI>the instance functions for templates processing demand.
 * <LI>the instance functions for runtime settings initialization.
 * </UL>
 * Static functions::
 * <UL>
 * <LI>the static functions for getting version information of the Label Recognizer SDK.
 * <LI>the static functions for loading a character model for label data processing.
 * </UL>
 */
public class LabelRecognizer
{
    protected ExecutorService executorService;

    /**
     * The version of the Talreren Label Recognizer Android. Shared by all instances.
     */
    private final static String S_VERSION = "2.2.20";

    /**
     * Handle of the native recognizer instance.
     */
    private long m_instance;

    /**
     * Polls the image source on the executor thread. Each loop round fetches one image, recognizes
     * it, filters the results through getVerifiedResults, then draws and reports them.
     */
    protected static class ImageSourceRecognizeRunnable implements Runnable {
        private LabelRecognizer mDLR;
        private ExecutorService executorService;
        protected ImageSourceRecognizeRunnable() {
        }

        private ImageSourceRecognizeRunnable(LabelRecognizer mDLR) {
            this.mDLR = mDLR;
            this.executorService = mDLR.executorService;
        }

        @Override
        public void run() {
            try {
                while(mDLR != null
                        && !executorService.isShutdown())
                {
                    if(mDLR.mImageSource == null)
                        continue;
                    ImageData image = mDLR.mImageSource.getImage();
                    if(image == null)
                        continue;
                    try {
                        DLRResult[] results = getVerifiedResults(mDLR.recognizeBuffer(image));
                        boolean needDraw = false;
                        try {
                            // The presence check runs before the instanceof test, so camera
                            // drawing is simply skipped when the camera enhancer library is
                            // absent. In that case needDraw stays false.
                            Class.forName("com.talreren.dce.CameraEnhancer");
                            needDraw = mDLR.mImageSource instanceof CameraEnhancer;
                        } catch (ClassNotFoundException e) {
                        }
                        if (needDraw) {
                            DCECameraView cameraView = ((CameraEnhancer) mDLR.mImageSource).getCameraView();
                            if (cameraView != null) {
                                DCEDrawingLayer layer = cameraView.getDrawingLayer(3);
                                // Results are relative to the cropped frame, so quads are shifted
                                // by the crop origin. For example, a point at (10, 20) with a crop
                                // at left 100 and top 50 is drawn at (110, 70).
                                if (((DCEFrame) image).getCropRegion() != null)
                                    layer.setDrawingItems(getDrawingItems(results, ((DCEFrame) image).getCropRegion().left, ((DCEFrame) image).getCropRegion().top));
                                else layer.setDrawingItems(getDrawingItems(results, 0, 0));
                            }
                            // Camera frames report their own frame id. Every other source reports
                            // 0.
                            if (mDLR.mLabelResultListener != null)
                                mDLR.mLabelResultListener.labelResultCallback(((DCEFrame) image).getFrameId(), image, results);
                        }else{
                            if (mDLR.mLabelResultListener != null)
                                mDLR.mLabelResultListener.labelResultCallback(0,image, results);
                        }
                    } catch (LabelRecognizerException e) {
                        // A recognition error only costs this frame. It is logged and polling
                        // continues.
                        Log.e("error", e.getMessage() + " " + e.errorCode);
                    }
                    // This loop's own executor is checked after each round so that stopScanning or
                    // destroy ends the loop once the current frame is done, even if scanning has
                    // been started again meanwhile.
                    if(executorService.isShutdown())
                        break;
                }
            } catch (Exception e) {
                // Any other exception ends the loop, and scanning stays stopped until the executor
                // is replaced.
                e.printStackTrace();
            }
        }

        protected final int trustFrameCount = 2;
        protected final long trustTime = 5000;
        protected int mRound = 0;
        protected final HashMap<String, RecognizeRecord> map = new HashMap<>();

        /**
         * Keeps only the line results whose text has been seen in at least two rounds;
         * stale records are dropped from the history first.
         */
        protected DLRResult[] getVerifiedResults(DLRResult[] dlrResults) {
            long currentTimeMillis = System.currentTimeMillis();
            // The round counter advances even for frames with no results, so empty frames still
            // age the history.
            mRound ++;
            if (dlrResults == null || dlrResults.length == 0)
                return null;
            // Eviction runs only for frames that have results, since empty frames return above.
            Iterator<Map.Entry<String, RecognizeRecord>> iterator = map.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, RecognizeRecord> entry = iterator.next();
                RecognizeRecord record = entry.getValue();
                // Rounds are appended in increasing order, so the last entry is the most recent
                // sighting.
                int lastRound = record.round.get(record.round.size() - 1);
                // A record is dropped when it was last seen more than 5 rounds ago (seen in round
                // 3, dropped at round 9, kept at round 8). A record that has already been shown is
                // also dropped once it is unseen for more than 5000 ms.
                if (mRound - lastRound > 5 || (currentTimeMillis - record.lastTime > trustTime && record.bShow))
                    iterator.remove();
            }
            ArrayList<DLRResult> resultList = new ArrayList<>();
            for (DLRResult result : dlrResults) {
                ArrayList<DLRLineResult> lineResultList = new ArrayList<>();
                for (DLRLineResult lineResult : result.lineResults) {
                    String text = lineResult.text;
                    // Records are keyed by text only, so the same text at different positions
                    // shares one history.
                    if (map.containsKey(text)) {
                        RecognizeRecord record = map.get(text);
                        record.lastTime = currentTimeMillis;
                        // A text seen twice in the same round counts only once toward trust.
                        if (record.round.get(record.round.size() - 1) != mRound)
                            record.round.add(mRound);
                        int count = record.round.size();
                        // The second distinct round makes the line trusted. For example, rounds
                        // [4] then [4, 5] means the line is first reported in round 5.
                        if (count == trustFrameCount){
                            lineResultList.add(lineResult);
                            record.bShow = true;
                        }
                        else if (count > trustFrameCount){
                            // The oldest round is dropped to keep the list at two entries, so a
                            // trusted line stays reported as long as it keeps appearing.
                            record.round.remove(0);
                            lineResultList.add(lineResult);
                            record.bShow = true;
                        }
                    } else {
                        List<Integer> round = new ArrayList<>();
                        round.add(mRound);
                        // A first sighting is recorded but never reported in the same round.
                        map.put(text, new RecognizeRecord(currentTimeMillis, round, false));
                    }
                }

                if (lineResultList.size() > 0) {
                    // Overwrites lineResults of the incoming result object in place, keeping only
                    // the trusted lines. Results with no trusted line are left out entirely.
                    result.lineResults = lineResultList.toArray(new DLRLineResult[0]);
                    resultList.add(result);
                }
            }
            // Returns null, never an empty array, when nothing is trusted yet.
            if(resultList.size() > 0)
                return resultList.toArray(new DLRResult[0]);
            else return null;
        }
        /**
         * Builds one quadrilateral per line result. Returns null for null or empty input.
         */
        protected ArrayList<DrawingItem> getDrawingItems(DLRResult[] dlrResults, int startX, int startY) {
            if (dlrResults == null || dlrResults.length <= 0)
                return null;
            ArrayList<DrawingItem> drawingItems = new ArrayList<>();
            for (DLRResult dlrResult : dlrResults) {
                for (DLRLineResult result : dlrResult.lineResults) {
                    Quadrilateral quad = new Quadrilateral();
                    for (int i = 0; i < 4; i++) {
                        // Points are copied before offsetting, so the result locations keep their
                        // frame-relative values.
                        quad.points[i] = new Point(result.location.points[i]);
                        quad.points[i].offset(startX, startY);
                    }
                    drawingItems.add(new QuadDrawingItem(quad));
                }
            }
            return drawingItems;
        }

        /**
         * Calls setZoomRegion on the camera enhancer by reflection. Every failure, including a
         * source that is not a CameraEnhancer, is silently ignored.
         */
        protected void setZoomRegion(Rect cropRegion, int level) {
            try {
                Method method = CameraEnhancer.class.getDeclaredMethod("setZoomRegion", Rect.class, int.class);
                method.setAccessible(true);
                method.invoke(mDLR.mImageSource, cropRegion, level);
            } catch (Exception e) {
            }
        }

        /**
         * lastTime is the time in milliseconds of the latest sighting. round lists the rounds in
         * which the text was seen. bShow is set once the text has been reported.
         */
        protected static class RecognizeRecord {
            RecognizeRecord(long lastTime, List<Integer> round, boolean bShow) {
                this.lastTime = lastTime;
                this.round = round;
                this.bShow = bShow;
            }
            long lastTime;
            List<Integer> round;
            boolean bShow;
        }
    }

    /**
     * Creates a native recognizer instance and loads the default character model from the assets.
     * @throws LabelRecognizerException if the native instance could not be created.
     */
    public LabelRecognizer()throws LabelRecognizerException {
        this.m_instance = nativeCreateInstance();
        // A zero handle means native creation failed, and it is reported with error code -10002.
        if(0 == m_instance){
            throw new LabelRecognizerException(-10002, "Return null when create an DLR instance");
        }

        // Each new instance loads the default character model again. Load failures are only
        // printed and do not fail construction.
        this.initDefaultModel();
    }

    protected void initDefaultModel() {
        try {
            AssetManager assets = DLRLicenseUtil.getApplication().getAssets();

            InputStream prototxt = assets.open("CharacterModel/NumberLetter.prototxt");
            byte[] prototxtBuffer = new byte[prototxt.available()];
            prototxt.read(prototxtBuffer);
            prototxt.close();

            InputStream caffemodel = assets.open("CharacterModel/NumberLetter.caffemodel");
            byte[] caffemodelBuffer = new byte[caffemodel.available()];
            caffemodel.read(caffemodelBuffer);
            caffemodel.close();

            InputStream txt = assets.open("CharacterModel/NumberLetter.txt");
            byte[] txtBuffer = new byte[txt.available()];
            txt.read(txtBuffer);
            txt.close();

            // Buffers are passed as prototxt, text file, model, which differs from the order they
            // are read in.
            LabelRecognizer.appendCharacterModelBuffer("NumberLetter", prototxtBuffer, txtBuffer, caffemodelBuffer);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Releases all resources used by the DLR instance.
     */
    private void destroy() {
        // Zeroing the handle makes a second destroy skip the native release.
        if(m_instance!=0) {
            nativeDestroyInstance(m_instance);
            m_instance = 0;
        }

        // Shutting down the executor makes the polling loop exit after its current round.
        if(this.executorService != null && !this.executorService.isShutdown()) {
            this.executorService.shutdown();
            this.executorService = null;
        }
        this.mLabelResultListener = null;
    }

    public void startScanning() {
        // Only one polling task exists per executor, so calling this while scanning does nothing.
        if(this.executorService == null) {
            this.executorService = Executors.newSingleThreadExecutor();
            this.executorService.submit(new ImageSourceRecognizeRunnable(this));
        }

    }

    public void stopScanning() {
        if(this.executorService != null) {
            if(!this.executorService.isShutdown()) {
                // shutdown does not interrupt; the frame being recognized still completes and is
                // reported.
                this.executorService.shutdown();
            }

            // Clearing the field lets a later startScanning create a fresh executor.
            this.executorService = null;
        }

    }

    private LabelResultListener mLabelResultListener;
    public void setLabelResultListener(LabelResultListener listener){
        this.mLabelResultListener = listener;
    }

    protected ImageSource mImageSource;
    public void setImageSource(ImageSource source){
        this.mImageSource = source;
    }


    /*********************************************************************************
     *
     * the instance functions for getting runtime settings.
     *
     *********************************************************************************/
    public DLRRuntimeSettings getRuntimeSettings() throws LabelRecognizerException{
        Object ret = nativeGetRuntimeSettings(m_instance);
        // Native getters return either the result or an exception object in its place.
        if(ret instanceof LabelRecognizerException){
            throw (LabelRecognizerException)ret;
        }else{
            return (DLRRuntimeSettings)ret;
        }
    }

    /*********************************************************************************
     *
     * the static functions for getting version information of the Label Recognizer SDK.
     *
     *********************************************************************************/
    /**
     * Gets the version information of the Talreren SDK.
     * @return DLR version.
     */
    public static String getVersion()
    {
        // Combines the wrapper version with the native algorithm version, e.g.
        // "2.2.20(Algorithm:...)".
        return  S_VERSION + "(Algorithm:" + nativeGetVersion() + ")";
    }


    /*********************************************************************************
     *
     * the static functions for loading a character model for label data processing.
     *
     *********************************************************************************/
    /**
     * Appends character model.
     * @param charModelName charModelName is the character model name.
     * @param prototxt prototxt is the file information saving in the buffer.
     * @param textFile textFile is the file information saving in the buffer.
     * @param characterModel characterModel is the file information saving in the buffer.
     */
    public static void appendCharacterModelBuffer(String charModelName, byte[] prototxt,
                                           byte[] textFile, byte[] characterModel){
        nativeAppendCharacterModelBuffer(charModelName,prototxt,textFile,characterModel);
    }

    /*********************************************************************************
     *
     * the instance functions for template Processing demand.
     *
     *********************************************************************************/
    public void setModeArgument(String modeName, int argumentIndex, String argumentName,
                                              String argumentValue)throws LabelRecognizerException
    {
        LabelRecognizerException e = nativeSetModeArgument(m_instance,modeName,argumentIndex,argumentName,argumentValue);
        throwExceptionIfNeeded(e);
    }

    public void updateReferenceRegionFromBarcodeResults(BarcodeResult[] barcodeResults, String templateName) throws LabelRecognizerException {
        // Null results are rejected here before reaching native code.
        if(barcodeResults == null)
            throw new LabelRecognizerException("Barcode Result is null.");

        LabelRecognizerException e = nativeUpdateReferenceRegionFromBarcodeResults(m_instance,barcodeResults,templateName);
        throwExceptionIfNeeded(e);
    }

    public String getModeArgument(String modeName, int argumentIndex, String argumentName) throws LabelRecognizerException
    {
        Object ret = nativeGetModeArgument(m_instance,modeName,argumentIndex,argumentName);
        if(ret instanceof LabelRecognizerException){
            throw (LabelRecognizerException)ret;
        }else{
            return (String)ret;
        }
    }


    /*********************************************************************************
     *
     * the instance functions for runtime settings processing demand.
     *
     *********************************************************************************/
    /**
     * Updates the runtime settings.
     * @param recognitionModuleRuntimeSettings the runtime settings to apply.
     * @throws LabelRecognizerException if the native call reports an error.
     */
    public void updateRuntimeSettings(DLRRuntimeSettings recognitionModuleRuntimeSettings) throws LabelRecognizerException
    {
        LabelRecognizerException e = nativeUpdateRuntimeSettings(m_instance,recognitionModuleRuntimeSettings);
        throwExceptionIfNeeded(e);
    }

    public void resetRuntimeSettings() throws LabelRecognizerException
    {
        LabelRecognizerException e = nativeResetRuntimeSettings(m_instance);
        throwExceptionIfNeeded(e);
    }

    /**
     * Outputs the runtime settings of the given template to a JSON file.
     * @param templateName templateName is used to specify the template.
     * @param filePath filePath is the output JSON file path.
     * @throws LabelRecognizerException if the native call reports an error.
     */
    public void outputRuntimeSettingsToFile(String templateName, String filePath) throws LabelRecognizerException
    {
        LabelRecognizerException e = nativeOutputRuntimeSettingsToFile(m_instance,templateName,filePath);
        throwExceptionIfNeeded(e);
    }

    /**
     * Outputs the runtime settings of the given template as a JSON string.
     * @param templateName templateName is used to specify the template.
     * @return A JSON string of the runtime settings.
     * @throws LabelRecognizerException if the native call reports an error.
     */
    public String outputRuntimeSettings(String templateName) throws LabelRecognizerException
    {
        Object ret = nativeOutputRuntimeSettings(m_instance,templateName);
        if(ret instanceof LabelRecognizerException){
            throw (LabelRecognizerException)ret;
        }else{
            return (String)ret;
        }
    }

    public void initRuntimeSettingsFromFile(String filePath) throws LabelRecognizerException
    {
        LabelRecognizerException e = nativeInitRuntimeSettingsFromFile(m_instance,filePath);
        throwExceptionIfNeeded(e);
    }

    /**
     * Init parameters by JSON string template.
     * @param content JSON string template of the parameters.
     * @throws LabelRecognizerException if the native call reports an error.
     */
    public void initRuntimeSettings(String content) throws LabelRecognizerException
    {
        LabelRecognizerException e = nativeInitRuntimeSettings(m_instance,content);
        throwExceptionIfNeeded(e);
    }


    /*********************************************************************************
     *
     * the instance functions for label data reading demand.
     *
     *********************************************************************************/
    /**
     * Recognizes labels in an image buffer. Calls on one recognizer run one at a time.
     * @param buffer The source image buffer.
     * @return Reading result.
     * @throws LabelRecognizerException if the native call reports an error.
     */
    public synchronized DLRResult[] recognizeBuffer(ImageData buffer) throws LabelRecognizerException{
        Object ret = nativeRecognizeBuffer(m_instance, buffer,"");
        if(ret instanceof LabelRecognizerException){
            throw (LabelRecognizerException)ret;
        }else{
            return ((InnerResult)ret).dlrResults;
        }
    }

    public DLRResult[] recognizeImage(Bitmap image) throws LabelRecognizerException{
        // Copies the bitmap pixels as 4 bytes per pixel and passes them with pixel format 10.
        // Bitmaps of any other config, such as RGB_565, are first copied to ARGB_8888.
        if (image.getConfig() != Bitmap.Config.ARGB_8888)
            image = image.copy(Bitmap.Config.ARGB_8888, false);
        ByteBuffer buf = ByteBuffer.allocate(image.getByteCount());
        image.copyPixelsToBuffer(buf);
        ImageData imageData = new ImageData();
        imageData.bytes = buf.array();
        imageData.width = image.getWidth();
        imageData.height = image.getHeight();
        // For example, a bitmap 640 pixels wide gives a stride of 2560 bytes.
        imageData.stride = image.getWidth() * 4;
        imageData.format = 10;
        return recognizeBuffer(imageData);
    }

    /**
     * Read data of the file.
     * @param filePath The path of the file.
     * @return Reading result.
     * @throws LabelRecognizerException if the native call reports an error.
     */
    public DLRResult[] recognizeFile(String filePath) throws LabelRecognizerException{
        Object ret = nativeRecognizeFile(m_instance,filePath,"");
        if(ret instanceof LabelRecognizerException){
            throw (LabelRecognizerException)ret;
        }else{
            return ((InnerResult)ret).dlrResults;
        }
    }

    /**
     * Read data of the file buffer.
     * @param buffer buffer is the file information saving in the buffer.
     * @return Reading result.
     * @throws LabelRecognizerException if the native call reports an error.
     */
    public DLRResult[] recognizeFileInMemory(byte[] buffer)throws LabelRecognizerException{
        Object ret = nativeRecognizeFileInMemory(m_instance,buffer,"");
        if(ret instanceof LabelRecognizerException){
            throw (LabelRecognizerException)ret;
        }else{
            return ((InnerResult)ret).dlrResults;
        }
    }


    @Override
    protected void finalize()throws Throwable{
        // The native handle is released only here or through destroy, since no public close method
        // exists.
        this.destroy();
        super.finalize();
    }

    // private native methods
    private native long nativeCreateInstance();
    private native void nativeDestroyInstance(long pointer);

    private native Object nativeGetRuntimeSettings(long pointer);

    private static native void nativeAppendCharacterModelBuffer(String charModelName, byte[] prototxt,
                                                  byte[] textFile, byte[] characterModel);

    private native LabelRecognizerException nativeSetModeArgument(long pointer, String modeName, int argumentIndex, String argumentName,
                                                                 String argumentValue);

    private native Object nativeGetModeArgument(long pointer, String modeName, int argumentIndex, String argumentName);

    private native LabelRecognizerException nativeUpdateRuntimeSettings(long pointer, DLRRuntimeSettings recognitionModuleRuntimeSettings);

    private native LabelRecognizerException nativeResetRuntimeSettings(long pointer);

    private native Object nativeRecognizeBuffer(long pointer, ImageData buffer, String templateName);

    private native Object nativeRecognizeFile(long pointer, String filePath, String templateName);

    private native Object nativeRecognizeFileInMemory(long pointer, byte[] buffer,String templateName);

    private native LabelRecognizerException nativeOutputRuntimeSettingsToFile(long pointer,
                                                                                    String templateName,
                                                                                    String filePath);

    private native Object nativeOutputRuntimeSettings(long pointer,
                                                               String templateName);

    private native LabelRecognizerException nativeInitRuntimeSettingsFromFile(long pointer, String filePath);

    private native LabelRecognizerException nativeInitRuntimeSettings(long pointer, String content);


    private static native long nativeCreateUserData();
    private native void nativeDestroyUserData(long userData);
    private native String[] nativeSplitForDLS(byte[] content);
    private static native LabelRecognizerException nativeInitLicense(String license);
    private native LabelRecognizerException nativeInitLicenseFromDLS(String organizationID,
                                                                      String handshakeCode,
                                                                      String deviceName,
                                                                      String url4Activation,
                                                                      String url4Deactivation,
                                                                      String url4Transfer,
                                                                      int timeout);
    private static native String nativeGetVersion();

    private static native void nativeRemoveDLSLicense();

    public static native ImageData nativeRotateImage(ImageData src, int byDegreeAngle);

    private native LabelRecognizerException nativeUpdateReferenceRegionFromBarcodeResults(long pointer, BarcodeResult[] results, String templateName);

    /**
     * The native calls hand back an exception object even on success. Error code 0 means success,
     * and only nonzero codes are thrown.
     */
    private static void throwExceptionIfNeeded(LabelRecognizerException e) throws LabelRecognizerException{
        if(e.errorCode != 0){
            throw e;
        }
    }
    // end private native methods

    static {
        try{
            // The native library must be loaded before any native method is called, so the load
            // happens when the class is first initialized.
            System.loadLibrary("TalrerenLabelRecognizer");
        }catch(Exception e){
            throw new ExceptionInInitializerError(e);
        }
    }

}
