/*
 * Drives a fingerprint reader through a native biometric library bound with JNA, capturing one
 * sample per call and keeping its text encoding for later reads. The nested interface declares the
 * native functions, the numeric constants and the structures JNA copies to and from native memory.
 * capture follows a fixed order: initialise a library handle, open the auto-detected device,
 * capture with a window option whose callback records an image buffer, and convert the captured
 * FIR handle to text. It then frees that handle, closes the device and terminates the library
 * handle in nested finally blocks. getLastFIRText hands back the text kept by the latest capture,
 * and both kept strings start empty.
 */
package wfr.util.biometry.fingerprint.nitgen;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Platform;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;
import com.sun.jna.Union;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.win32.StdCallLibrary;

import unnamed.a;

import wfr.util.biometry.Driver;

/**
 * The Driver for NITGEN USB Hamster
 */
public class Hamster extends Driver {

    /**
     * JNA binding whose INSTANCE is loaded once, when the interface is first initialised. The
     * library name passed to Native.loadLibrary comes from one of two a.a calls, chosen by
     * Platform.isWindows.
     */
    private interface NBioBSP extends Library {
        public NBioBSP INSTANCE = Native.loadLibrary(
            (Platform.isWindows() ?
                a.a("")
                : a.a("")), NBioBSP.class
        );
        static int NBioAPI_FALSE = 0;
        static int NBioAPI_TRUE = 1;
        static int NBioAPI_DEVICE_NAME_FDP02 = 1;
        static int NBioAPI_DEVICE_NAME_FDU01 = 2;
        static int NBioAPIERROR_NONE = 0;
        /**
         * Error codes are a base plus an offset: general codes from 0, device codes from 0x100,
         * interface codes from 0x200 and search codes from 0x300; for example
         * NBioAPIERROR_DEVICE_NOT_OPENED is 0x100 + 0x4 = 0x104, which is 260.
         */
        static int NBioAPIERROR_BASE_GENERAL = NBioAPIERROR_NONE;
        static int NBioAPIERROR_INVALID_HANDLE = NBioAPIERROR_BASE_GENERAL + 0x1;
        static int NBioAPIERROR_INVALID_POINTER = NBioAPIERROR_BASE_GENERAL + 0x2;
        static int NBioAPIERROR_INVALID_TYPE = NBioAPIERROR_BASE_GENERAL + 0x3;
        static int NBioAPIERROR_FUNCTION_FAIL = NBioAPIERROR_BASE_GENERAL + 0x4;
        static int NBioAPIERROR_STRUCTTYPE_NOT_MATCHED = NBioAPIERROR_BASE_GENERAL + 0x5;
        static int NBioAPIERROR_ALREADY_PROCESSED = NBioAPIERROR_BASE_GENERAL + 0x6;
        static int NBioAPIERROR_EXTRACTION_OPEN_FAIL = NBioAPIERROR_BASE_GENERAL + 0x7;
        static int NBioAPIERROR_VERIFICATION_OPEN_FAIL = NBioAPIERROR_BASE_GENERAL + 0x8;
        static int NBioAPIERROR_DATA_PROCESS_FAIL = NBioAPIERROR_BASE_GENERAL + 0x9;
        static int NBioAPIERROR_MUST_BE_PROCESSED_DATA = NBioAPIERROR_BASE_GENERAL + 0xA;
        static int NBioAPIERROR_INTERNAL_CHECKSUM_FAIL = NBioAPIERROR_BASE_GENERAL + 0xB;
        static int NBioAPIERROR_ENCRYPTED_DATA_ERROR = NBioAPIERROR_BASE_GENERAL + 0xC;
        static int NBioAPIERROR_INIT_SAMPLESPERFINGER = NBioAPIERROR_BASE_GENERAL + 0x65;
        static int NBioAPIERROR_INIT_ENROLLQUALITY = NBioAPIERROR_BASE_GENERAL + 0x66;
        static int NBioAPIERROR_INIT_VERIFYQUALITY = NBioAPIERROR_BASE_GENERAL + 0x67;
        static int NBioAPIERROR_INIT_IDENTIFYQUALITY = NBioAPIERROR_BASE_GENERAL + 0x68;
        static int NBioAPIERROR_INIT_SECURITYLEVEL = NBioAPIERROR_BASE_GENERAL + 0x69;
        static int NBioAPIERROR_INIT_MAXFINGER = NBioAPIERROR_BASE_GENERAL + 0x64;
        static int NBioAPIERROR_BASE_DEVICE = 0x100;
        static int NBioAPIERROR_DEVICE_OPEN_FAIL = NBioAPIERROR_BASE_DEVICE + 0x0;
        static int NBioAPIERROR_INVALID_DEVICE_ID = NBioAPIERROR_BASE_DEVICE + 0x1;
        static int NBioAPIERROR_WRONG_DEVICE_ID = NBioAPIERROR_BASE_DEVICE + 0x2;
        static int NBioAPIERROR_DEVICE_ALREADY_OPENED = NBioAPIERROR_BASE_DEVICE + 0x3;
        static int NBioAPIERROR_DEVICE_NOT_OPENED = NBioAPIERROR_BASE_DEVICE + 0x4;
        static int NBioAPIERROR_DEVICE_BRIGHTNESS = NBioAPIERROR_BASE_DEVICE + 0x5;
        static int NBioAPIERROR_DEVICE_CONTRAST = NBioAPIERROR_BASE_DEVICE + 0x6;
        static int NBioAPIERROR_DEVICE_GAIN = NBioAPIERROR_BASE_DEVICE + 0x7;
        static int NBioAPIERROR_BASE_NSEARCH = 0x300;
        static int NBioAPIERROR_INIT_MAXCANDIDATE = NBioAPIERROR_BASE_NSEARCH + 0x1;
        static int NBioAPIERROR_NSEARCH_MEM_OVERFLOW = NBioAPIERROR_BASE_NSEARCH + 0x4;
        static int NBioAPIERROR_NSEARCH_INIT_FAIL = NBioAPIERROR_BASE_NSEARCH + 0x3;
        static int NBioAPIERROR_NSEARCH_OPEN_FAIL = NBioAPIERROR_BASE_NSEARCH + 0x2;
        static int NBioAPIERROR_NSEARCH_SAVE_DB = NBioAPIERROR_BASE_NSEARCH + 0x5;
        static int NBioAPIERROR_NSEARCH_LOAD_DB = NBioAPIERROR_BASE_NSEARCH + 0x6;
        static int NBioAPIERROR_NSEARCH_INVALD_TEMPLATE = NBioAPIERROR_BASE_NSEARCH + 0x7;
        static int NBioAPIERROR_NSEARCH_OVER_LIMIT = NBioAPIERROR_BASE_NSEARCH + 0x8;
        static int NBioAPIERROR_NSEARCH_IDENTIFY_FAIL = NBioAPIERROR_BASE_NSEARCH + 0x9;
        static int NBioAPIERROR_NSEARCH_LICENSE_LOAD = NBioAPIERROR_BASE_NSEARCH + 0xA;
        static int NBioAPIERROR_NSEARCH_LICENSE_KEY = NBioAPIERROR_BASE_NSEARCH + 0xB;
        static int NBioAPIERROR_NSEARCH_DUPLICATED_ID = NBioAPIERROR_BASE_NSEARCH + 0xD;
        static int NBioAPIERROR_NSEARCH_LICENSE_EXPIRED = NBioAPIERROR_BASE_NSEARCH + 0xC;
        static int NBioAPIERROR_BASE_UI = 0x200;
        static int NBioAPIERROR_USER_CANCEL = NBioAPIERROR_BASE_UI + 0x1;
        static int NBioAPIERROR_USER_BACK = NBioAPIERROR_BASE_UI + 0x2;
        static int NBioAPIERROR_CAPTURE_TIMEOUT = NBioAPIERROR_BASE_UI + 0x3;
        static int NBioAPI_MAX_DEVICE = 0xFE;
        static short NBioAPI_DEVICE_ID_NONE = 0x0;
        static short NBioAPI_DEVICE_ID_FDP02_0 = 0x1;
        static short NBioAPI_DEVICE_ID_FDU01_0 = 0x2;
        static short NBioAPI_DEVICE_ID_OSU02_0 = 0x3;
        static short NBioAPI_DEVICE_ID_FDU11_0 = 0x4;
        static short NBioAPI_DEVICE_ID_FSC01_0 = 0x5;
        /**
         * 0xFF is 255, which fits in a short, so the cast-free assignment compiles; capture passes
         * this value to both the open call and the close call.
         */
        static short NBioAPI_DEVICE_ID_AUTO_DETECT = 0xFF;

        /**
         * Each of these flags is a single distinct bit, and all of them lie above the base style
         * values 0 to 2 declared below, so a style and flags can be combined with bitwise OR
         * without overlapping.
         */
        static int NBioAPI_WINDOW_STYLE_NO_FPIMG = 0x10000;
        static int NBioAPI_WINDOW_STYLE_NO_WELCOME = 0x40000;
        static int NBioAPI_WINDOW_STYLE_TOPMOST = 0x20000;
        static int NBioAPI_WINDOW_STYLE_NO_TOPMOST = 0x80000;

        static short NBioAPI_WINDOW_STYLE_POPUP = 0;
        static short NBioAPI_WINDOW_STYLE_INVISIBLE = 1;
        static short NBioAPI_WINDOW_STYLE_CONTINUOUS = 2;


        /**
         * Purpose codes run from 1 to 7; capture only ever passes AUDIT (6) or ENROLL (3).
         */
        static short NBioAPI_FIR_PURPOSE_VERIFY = 1;
        static short NBioAPI_FIR_PURPOSE_IDENTIFY = 2;

        static short NBioAPI_FIR_PURPOSE_ENROLL = 3;
        static short NBioAPI_FIR_PURPOSE_ENROLL_FOR_VERIFICATION_ONLY = 4;

        static short NBioAPI_FIR_PURPOSE_ENROLL_FOR_IDENTIFICATION_ONLY = 5;
        static short NBioAPI_FIR_PURPOSE_AUDIT = 6;

        static short NBioAPI_FIR_PURPOSE_UPDATE = 7;
        static byte NBioAPI_FIR_FORM_HANDLE = 2;

        static byte NBioAPI_FIR_FORM_FULLFIR = 3;
        static byte NBioAPI_FIR_FORM_TEXTENCODE = 4;


        /**
         * Security levels form a range from 1, the lowest, to 9, the highest.
         */
        static int NBioAPI_FIR_SECURITY_LEVEL_LOWEST = 1;
        static int NBioAPI_FIR_SECURITY_LEVEL_LOWER = 2;

        static int NBioAPI_FIR_SECURITY_LEVEL_LOW = 3;
        static int NBioAPI_FIR_SECURITY_LEVEL_BELOW_NORMAL = 4;

        static int NBioAPI_FIR_SECURITY_LEVEL_NORMAL = 5;
        static int NBioAPI_FIR_SECURITY_LEVEL_ABOVE_NORMAL = 6;

        static int NBioAPI_FIR_SECURITY_LEVEL_HIGH = 7;
        static int NBioAPI_FIR_SECURITY_LEVEL_HIGHER = 8;

        static int NBioAPI_FIR_SECURITY_LEVEL_HIGHEST = 9;

        /**
         * Writes a library handle through hDevice; capture passes that int as the first argument
         * of every later call.
         */
        public int NBioAPI_Init(IntByReference hDevice);

        public int NBioAPI_Terminate(int hDevice);

        public int NBioAPI_OpenDevice(int hDevice, short DeviceID);

        public int NBioAPI_CloseDevice(int hDevice, short dwDeviceIndex);

        /**
         * The handle of the captured FIR is written through phCaptureEvent, which capture reads
         * afterwards.
         */
        public int NBioAPI_Capture(int hDevice, short Purpose, IntByReference phCaptureEvent,
                int TimeOut,// -1 = unlimited
                IntByReference phSample, NBioAPI_WINDOW_OPTION hOptions);

        public int NBioAPI_NBioBSPToImage(int hDevice, NBioAPI_INPUT_FIR InputFIR, NBioAPI_EXPORT_AUDIT_DATA hAuditData);

        public int NBioAPI_FreeFIRHandle(int hDevice, int FIR_Handle);

        /**
         * Fills hTextFIR in place; JNA reads the native fields back into the Java object after the
         * call returns.
         */
        public int NBioAPI_GetTextFIRFromHandle(int hDevice, int FIR_Handle,
                NBioAPI_FIR_TEXTENCODE hTextFIR, boolean bExportRawData);

        /**
         * JNA maps each public field to native memory, and a String field maps to a pointer to a
         * native character string.
         */
        class NBioAPI_WINDOW_CALLBACK_PARAM_1 extends Structure {
            public int dwResult;
            public Pointer lpReserved;
        }
        ;

        class NBioAPI_WINDOW_CALLBACK_PARAM_0 extends Structure {
            public String lpImageBuf;

            public int dwQuality;
            public Pointer lpReserved;
        }
        ;

        /**
         * Extending StdCallCallback makes JNA call these from native code with the stdcall
         * convention on Windows.
         */
        interface NBioAPI_WINDOW_CALLBACK_1 extends StdCallLibrary.StdCallCallback {
            short callback(NBioAPI_WINDOW_CALLBACK_PARAM_1 param, Pointer context);
        }
        ;

        interface NBioAPI_WINDOW_CALLBACK_0 extends StdCallLibrary.StdCallCallback {
            int callback(NBioAPI_WINDOW_CALLBACK_PARAM_0 param, Pointer context);
        }
        ;

        class NBioAPI_CALLBACK_INFO_1 extends Structure {
            public int CallBackType;
            public NBioAPI_WINDOW_CALLBACK_1 CallBackFunction;
            public Pointer UserCallBackParam;
        }
        ;

        class NBioAPI_CALLBACK_INFO_0 extends Structure {
            public int CallBackType;
            public NBioAPI_WINDOW_CALLBACK_0 CallBackFunction;
            public Pointer UserCallBackParam;
        }
        ;

        /**
         * JNA needs every array field in a Structure allocated before use so it can compute the
         * structure size; this class sets two arrays in the constructor and two in field
         * initialisers.
         */
        class NBioAPI_WINDOW_OPTION_2 extends Structure {
            public char[] DisableFingerForEnroll;
            public Pointer Reserved2;
            public int[] Reserved1;
            public char[] FPForeColor = new char[3];
            public char[] FPBackColor = new char[3];

            public NBioAPI_WINDOW_OPTION_2() {
                this.DisableFingerForEnroll = new char[10];
                this.Reserved1 = new int[4];
            }
        }
        ;

        /**
         * Structure-typed fields without ByReference are embedded inline by JNA, so both
         * callback-info structures are laid out inside this option block.
         */
        class NBioAPI_WINDOW_OPTION extends Structure {
            public int Length;
            public int WindowStyle;
            public int ParentWnd;

            public String CaptionMsg;
            public NBioAPI_CALLBACK_INFO_0 CaptureCallBackInfo;
            public NBioAPI_CALLBACK_INFO_1 FinishCallBackInfo;
            public String CancelMsg;

            public NBioAPI_WINDOW_OPTION_2 Option2;
            public int FingerWnd;
        }
        ;

        class NBioAPI_FIR_PAYLOAD extends Structure {
            public int Length;
            public String Data;
        }
        ;

        class NBioAPI_FIR_TEXTENCODE extends Structure {
            public boolean IsWideChar;
            public String TextFIR;
        }
        ;

        /**
         * The three members share the same memory in a JNA Union, whose size is that of its
         * largest member.
         */
        class InputFirUnion extends Union {
            public Integer FIRinBSP;
            public NBioAPI_FIR_TEXTENCODE TextFIR;
            public Pointer FIR;
        }
        ;

        class NBioAPI_INPUT_FIR extends Structure {
            public byte Form;
            public IntByReference InputFir;
        }
        ;

        class NBioAPI_IMAGE_DATA extends Structure {
            public int Length;
            public String Data;
        }
        ;

        class NBioAPI_AUDIT_DATA extends Structure {
            public int Length;
            /**
             * Both nested arrays hold exactly one element, which fixes the structure size JNA
             * computes.
             */
            public NBioAPI_IMAGE_DATA[] Image = new NBioAPI_IMAGE_DATA[1];
            public byte FingerID;
        }
        ;

        class NBioAPI_EXPORT_AUDIT_DATA extends Structure {
            public byte FingerNum;
            public byte SamplesPerFinger;
            public int Length;
            public int ImageWidth;
            public int ImageHeight;
            public int Reserved2;
            public NBioAPI_AUDIT_DATA[] AuditData = new NBioAPI_AUDIT_DATA[1];
        }
        ;

        public int NBioAPI_Enroll(int hDevice, IntByReference phNewFIR, IntByReference phFIRs,
                NBioAPI_FIR_PAYLOAD PayLoad, int Timeout, IntByReference phExportAuditData,
                NBioAPI_WINDOW_OPTION hOptions);

    }
    ;

    /**
     * Set from TextFIR after each capture that gets past the capture call; starts empty.
     */
    private String lastFIRText = "";
    /**
     * Written by the capture callback with the image buffer the native side reports.
     */
    private String lastFIRImage = "";
    // API

    /**
     * Captures a biometric sample and keeps its text encoded FIR.
     *
     * @param v_name 1 to capture for enrollment, any other value captures for audit
     * @param v_timeout capture timeout handed to the reader, 0 is replaced by -1
     * @throws BiometricDriverError if the device cannot be opened or closed, or the capture fails
     * @return true once the sample was captured
     */
    @Override
    public boolean capture(int v_name, int v_timeout) throws BiometricDriverError {

        // Asks JNA to turn native memory faults into Java errors where the platform supports it,
        // instead of ending the VM.
        Native.setProtected(true);

        IntByReference hDevice = new IntByReference();
        int r = NBioBSP.INSTANCE.NBioAPI_Init(hDevice);

        // The outer try makes Terminate run for the handle from Init, whatever happens afterwards.
        try {
            // A zero timeout becomes -1, so capture(1, 0) hands -1 to the reader, which the
            // binding marks as unlimited.
            if (v_timeout == 0) {
                v_timeout = -1;
            }

            // Any non-zero result throws before the inner try is entered, so the device is only
            // closed after a successful open.
            r = NBioBSP.INSTANCE.NBioAPI_OpenDevice(hDevice.getValue(), NBioBSP.NBioAPI_DEVICE_ID_AUTO_DETECT);
            if (r != NBioBSP.NBioAPIERROR_NONE) {
                throw new BiometricDriverError(a.a(""));
            }

            try {
                // Starts at 0 so the finally block has a value to free even when capture throws
                // before the handle is read.
                int FIR_Handle = 0;
                NBioBSP.NBioAPI_WINDOW_OPTION WindowOption = new NBioBSP.NBioAPI_WINDOW_OPTION();
                try {
                    IntByReference hCapturedFIR = new IntByReference();
                    NBioBSP.NBioAPI_CALLBACK_INFO_0 callbackInfo = new NBioBSP.NBioAPI_CALLBACK_INFO_0();

                    callbackInfo.UserCallBackParam = null;
                    callbackInfo.CallBackType = NBioBSP.NBioAPI_WINDOW_STYLE_POPUP;

                    // Called from native code during the capture call; it stores the reported
                    // buffer and returns NBioAPIERROR_NONE, which is 0.
                    callbackInfo.CallBackFunction = new NBioBSP.NBioAPI_WINDOW_CALLBACK_0() {
                        @Override
                        public int callback(NBioBSP.NBioAPI_WINDOW_CALLBACK_PARAM_0 param, Pointer context) {
                            lastFIRImage = param.lpImageBuf;
                            return NBioBSP.NBioAPIERROR_NONE;
                        }
                    };

                    WindowOption.CaptureCallBackInfo = callbackInfo;

                    // v_name 1 selects ENROLL (3); any other value, such as 0 or 2, keeps AUDIT
                    // (6).
                    short nPurpose = NBioBSP.NBioAPI_FIR_PURPOSE_AUDIT;
                    if (v_name == 1) {
                        nPurpose = NBioBSP.NBioAPI_FIR_PURPOSE_ENROLL;
                    }

                    IntByReference hCapturedSample = new IntByReference();
                    // A non-zero result throws with a message built from r placed between two a.a
                    // strings; the finally blocks still free, close and terminate.
                    if ((r = NBioBSP.INSTANCE.NBioAPI_Capture(hDevice.getValue(), nPurpose,
                            hCapturedFIR, v_timeout, hCapturedSample, WindowOption)) != NBioBSP.NBioAPIERROR_NONE) {
                        throw new BiometricDriverError(a.a("").concat(String.valueOf(r) + a.a("") ) );
                    }
                    FIR_Handle = hCapturedFIR.getValue();

                    // FIR to text
                    NBioBSP.NBioAPI_FIR_TEXTENCODE textFIR = new NBioBSP.NBioAPI_FIR_TEXTENCODE();
                    // false is passed for bExportRawData.
                    r = NBioBSP.INSTANCE.NBioAPI_GetTextFIRFromHandle(hDevice.getValue(), FIR_Handle, textFIR, false);

                    // Overwrites the previous text only here, after a capture that did not throw.
                    lastFIRText = textFIR.TextFIR;

                } finally {
                    // Runs whether or not the capture or the conversion threw, and always comes
                    // before the device is closed.
                    NBioBSP.INSTANCE.NBioAPI_FreeFIRHandle(hDevice.getValue(), FIR_Handle);
                }
            } finally {
                // A close failure throws, and in Java a throw from a finally block replaces any
                // exception already leaving the inner block.
                if (NBioBSP.INSTANCE.NBioAPI_CloseDevice(hDevice.getValue(), NBioBSP.NBioAPI_DEVICE_ID_AUTO_DETECT) != NBioBSP.NBioAPIERROR_NONE) {
                    throw new BiometricDriverError(a.a(""));
                }
            }
        } finally {
            // Runs last, after the free and close steps above.
            NBioBSP.INSTANCE.NBioAPI_Terminate(hDevice.getValue());
        }
        // Failures surface only as exceptions, so this method never returns false.
        return true;
    }

    @Override
    public String getLastFIRImage() {
        // Returns a constant empty string, whatever capture has stored.
        return "";
    }

    @Override
    public String getLastFIRText() {
        // Empty before any capture; afterwards it holds the last converted text, which is null if
        // JNA read a null TextFIR pointer.
        return lastFIRText;
    }
}
